// Stand-in for the JPush SDK's JPushMessage: the result of one tag operation, as handed to the
// app's JPushMessageReceiver (the caller's sequence number, the error code, 0 on success, and the
// tags the device holds afterwards).
package cn.jpush.android.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final Set<String> tags;

    JPushMessage(int sequence, int errorCode, Set<String> tags) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", tags=" + tags + "}";
    }
}
