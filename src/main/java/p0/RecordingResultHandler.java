/*
 * Turns one recording-stop result string into exactly one resolve or reject on a pending plugin
 * Invoke, then returns Unit. Every other action code instead renders a single element of a
 * collection. The receiver of that rendering is the collection passed in as target.
 */
package p0;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * 合并的单参回调。action 0：把录音停止结果交付给 Invoke，"error:" 前缀时拒绝，
 * 否则解析 JSON 负载并回传 JS；其余 action：集合 toString 的元素格式化。
 */
public final class RecordingResultHandler extends Lambda implements Function1 {
    public final int action;
    public final Object target;

    /**
     * The single super argument matches the one-argument invoke; action picks the branch and target is
     * read as an Invoke for action 0.
     */
    public RecordingResultHandler(int action, Object target) {
        super(1);
        this.action = action;
        this.target = target;
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.action) {
            case 0: {
                String raw = (String) obj;
                Invoke call = (Invoke) this.target;
                // The match is case-sensitive because ignoreCase is false. For example,
                // "error:SUPERSEDED" loses its six-character prefix and rejects with "SUPERSEDED".
                if (StringsKt.startsWith(raw, "error:", false)) {
                    raw = raw.substring(6);
                    call.reject(raw);
                } else {
                    try {
                        // Missing success and durationMs default to true and 0. A missing
                        // filePath, mimeType, format or sizeBytes makes getString or getLong
                        // throw, and so does text that is not a JSON object. In each of those
                        // cases the catch rejects with PAYLOAD_MALFORMED.
                        JSONObject json = new JSONObject(raw);
                        JSObject jSObject = new JSObject();
                        jSObject.put("success", json.optBoolean("success", true));
                        jSObject.put("filePath", json.getString("filePath"));
                        jSObject.put("mimeType", json.getString("mimeType"));
                        jSObject.put("format", json.getString("format"));
                        jSObject.put("durationMs", json.optLong("durationMs", 0L));
                        jSObject.put("sizeBytes", json.getLong("sizeBytes"));
                        call.resolve(jSObject);
                    } catch (Exception e) {
                        call.reject("PAYLOAD_MALFORMED");
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                // 集合自身作为元素时避免递归
                return obj == (AbstractCollection) this.target ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
