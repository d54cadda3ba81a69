package com.dalnetor.download.free.lagu.c;

import org.json.JSONObject;

/**
 * Small JSON helper.
 */
public class CbJsonMod {

    // true when the key is there and its value is not JSON null
    public boolean has(JSONObject object, String key) {
        return object.has(key) && !object.isNull(key);
    }

}
