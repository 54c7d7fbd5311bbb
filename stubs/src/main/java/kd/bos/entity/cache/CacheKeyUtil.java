/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /**
     * The account of the current request, null without one.
     */
    public static String getAcctId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getAccountId();
    }
}
