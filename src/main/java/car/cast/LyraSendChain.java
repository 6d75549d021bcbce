/*
 * Passes an outgoing message through a list of RequestProcessors one at a time. Each link holds
 * the list, its position and the message, and proceed gives the processor at that position a new
 * link one step further on.
 */
package car.cast;

import app.lyra.RequestProcessor;
import app.lyra.Result;

import lyra.message.OutgoingMessage;

import com.xiaomi.mirror.MirrorLogger;

import java.util.List;

public class LyraSendChain implements RequestProcessor.Request{

    public final List chain;
    public int index;

    public OutgoingMessage request;

    public LyraSendChain(List chain, int index, OutgoingMessage request) {
        this.chain = chain;
        this.index = index;
        this.request = request;
    }

    @Override
    public OutgoingMessage message() {
        return request;
    }

    @Override
    public Result handle(Object message) {
        // Any argument that is not an OutgoingMessage throws ClassCastException.
        return this.proceed((OutgoingMessage)message);
    }

    /**
     * With two processors and index 0, processor 0 gets a link at index 1; if it proceeds,
     * processor 1 gets index 2, and proceeding again returns a Result lambda that gives -1. A
     * processor may pass a different message onward.
     */
    public Result proceed(OutgoingMessage request) {
        if (this.index >= this.chain.size()) {
            return () -> -1;
        }
        RequestProcessor processor = (RequestProcessor)this.chain.get(this.index);
        LyraSendChain next = new LyraSendChain(this.chain, this.index + 1,request);
        Result result = processor.process(next);
        if (result != null) {
            MirrorLogger.info3("LyraSendChain", processor.getClass().getSimpleName()+ " ,send-result errorCode = " + result.errorCode());
        } else {
            MirrorLogger.info3("LyraSendChain", processor.getClass().getSimpleName()+ " ,send-result = null");
        }
        return result;
    }
}
