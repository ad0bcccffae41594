/*
 * Maps a Spring Data pageable's sort through a whitelist to quoted column references and hands the
 * page request to Relation.selectPage.
 */
package cz.nn.nnmapper.pagingsorting;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Pages a relation's select in PostgreSQL (limit/offset) with a total count.
 */
public final class PostgresPageUtil {

    private PostgresPageUtil() {
    }

    /**
     * Selects the page that the pageable asks for. Only the sort properties that are keys of
     * allowedSortColumns take part, as the mapped column of the table aliased sortAlias; any other
     * sort property is ignored, so no client text reaches the SQL.
     *
     * @param condition the SQL after {@code from <table> <alias>}: joins and where, no order by
     */
    public static <T> Page<T> selectPagedResult(DSConf dsConf, Relation<T> relation, Pageable pageable,
            Map<String, String> allowedSortColumns, String sortAlias, String condition, Map<String, ?> parameters) {
        List<Sort.Order> orders = new ArrayList<>();
        for (Sort.Order order : pageable.getSort()) {
            // A property missing from the map gives null and is skipped, so a sort on unknown
            // properties only ends as an empty Sort.
            String column = allowedSortColumns.get(order.getProperty());
            if (column != null) {
                // For example, property name mapped to first_name with alias u gives
                // u."first_name" in the same direction; the column text always comes from the map,
                // never from the request.
                orders.add(new Sort.Order(order.getDirection(), sortAlias + ".\"" + column + "\""));
            }
        }
        return relation.selectPage(dsConf, pageable, Sort.by(orders), condition, parameters);
    }
}
