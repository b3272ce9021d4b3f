/*
 * Passes strings posted by page JavaScript to a Java reader through a SynchronousQueue, so each
 * pushMessage call blocks until another thread takes it.
 */
package src.net.bandai.namco;

import android.webkit.JavascriptInterface;

import java.util.concurrent.SynchronousQueue;

public class NwJSInterface {

    public SynchronousQueue<String> m_message_queue = new SynchronousQueue<String>();

    NwJSInterface(){
    }

    @JavascriptInterface
    public void pushMessage(String message){
        System.out.println("message!!!");
        try {
            m_message_queue.put(message);
        } catch (InterruptedException e) {
        }
    }

}
