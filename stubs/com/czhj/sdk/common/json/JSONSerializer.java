// Stands in for com.czhj.sdk.common.json.JSONSerializer of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.json;

import com.alibaba.fastjson.JSON;

public class JSONSerializer {

    /** JSON text of a map, a list or a bean (its getters), as fastjson writes it. */
    public static String Serialize(Object object) {
        return JSON.toJSONString(object);
    }
}
