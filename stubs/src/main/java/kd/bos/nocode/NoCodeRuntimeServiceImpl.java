/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/** The no-code runtime that ServiceFactory hands out (see META-INF/services). */
public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    @Override
    public QFilter getQFilter(String entityNumber, String rule) {
        QFilter filter = null;
        for (Object item : JSON.parseArray(rule)) {
            JSONObject condition = (JSONObject) item;
            QFilter next = new QFilter(condition.getString("field"), condition.getString("compare"), condition.get("value"));
            if (filter == null) {
                filter = next;
            } else if ("or".equalsIgnoreCase(condition.getString("logic"))) {
                filter.or(next);
            } else {
                filter.and(next);
            }
        }
        return filter;
    }
}
