/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows read at once; iterated once, as a platform DataSet is.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;
    private int index;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return index < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(index++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        index = rows.size();
    }
}
