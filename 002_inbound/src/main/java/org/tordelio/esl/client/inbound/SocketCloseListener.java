package org.tordelio.esl.client.inbound;

public interface SocketCloseListener {

    public void closed();
}
