/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter of a data rule: its rows (none for an empty rule); serialised by SerializationUtils. */
public class FilterCondition {

    private final List<Object> filterRow = new ArrayList<>();

    public List<Object> getFilterRow() {
        return filterRow;
    }
}
