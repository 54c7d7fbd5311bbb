/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.nocode;

import kd.bos.orm.query.QFilter;

/**
 * The no-code runtime. A rule is a JSON list of conditions {"field", "compare", "value"}, joined
 * left to right; a condition after the first joins with "and" unless it carries "logic": "or".
 */
public interface NoCodeRuntimeService {

    QFilter getQFilter(String entityNumber, String rule);
}
