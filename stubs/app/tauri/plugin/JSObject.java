// Stand-in for Tauri's JSObject, which no registry serves: a JSON object handed back to the page.
package app.tauri.plugin;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
