/*
 * Turns filter[...] request parameters into a parameterised where clause, then adds order and
 * paging text, all returned as one ObjectFilter. A factory is set up once with its accepted names,
 * their columns, value conversions and fixed conditions. extractFilter then builds fresh maps and
 * strings for each call, so the instance holds no per-request state. Column text reaches the SQL
 * only through mapping lookups, and request values only as bound parameters.
 */
package com.dortedex.aam.admin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ResponseStatusException;

/**
 * Builds {@link ObjectFilter}s from request parameters of the form filter[name]=value, where
 * value may start with an operator: "gt:", "lt:", "like:", "ilike:" or "in:" (comma separated
 * list); without one it is compared for equality. Only names in the attribute mapping are accepted
 * (others answer 400); each name is replaced by its SQL column and each value is bound as a
 * named parameter, converted first by the name's value transformation if there is one. All
 * conditions are joined with "and", except those of the names that filter[or.params] lists
 * (comma separated): these are joined with "or", and that group with "and" to the others.
 */
public class ObjectFilterFactory {

    private static final String FILTER_PREFIX = "filter[";
    private static final String LIKE_OP = "like:";
    private static final String ILIKE_OP = "ilike:";
    /**
     * filter[or.params] is skipped as a condition and read only as the list of names to join with
     * "or".
     */
    private static final String OR_PARAMS = FILTER_PREFIX + "or.params]";
    private static final String LT_OP = "lt:";
    private static final String GT_OP = "gt:";
    private static final String IN_OP = "in:";
    /**
     * Placeholder names used in sortString; their values go only into pagebleParameterMap.
     */
    private static final String LIMIT_PARAM = "pageLimit";
    private static final String OFFSET_PARAM = "pageOffset";

    /**
     * Its keys are the only names accepted in filter[...] and the only sort properties applied.
     */
    private final Map<String, String> attributeMapping;

    /**
     * A name with no entry binds its value as the String from the request.
     */
    private final Map<String, Function<Object, Object>> valueTransformations;

    /**
     * Appended with "and" before any request condition.
     */
    private final List<String> fixedConditions;

    /**
     * @param attributeMapping     public attribute name to SQL column (with its table alias)
     * @param valueTransformations public attribute name to the conversion of its values
     * @param fixedConditions      SQL conditions every filter contains
     */
    public ObjectFilterFactory(Map<String, String> attributeMapping, Map<String, Function<Object, Object>> valueTransformations,
                               List<String> fixedConditions) {
        this.attributeMapping = attributeMapping;
        this.valueTransformations = valueTransformations;
        this.fixedConditions = fixedConditions;
    }

    /**
     * The filter of the request. whereString always starts with " where ", so callers may append
     * " and ..." conditions. With a pageable, sortString orders by the sort properties that the
     * attribute mapping knows and limits the rows to the requested page.
     */
    public ObjectFilter extractFilter(MultiValueMap<String, String> requestParams, Pageable pageable) {
        Map<String, Object> parameterMap = new HashMap<>();
        // The "1=1" start lets every fixed or request condition be appended uniformly with " and
        // ".
        StringBuilder where = new StringBuilder(" where 1=1");
        fixedConditions.forEach(condition -> where.append(" and ").append(condition));
        // Several filter[or.params] values are merged and trimmed, so "a, b" gives a and b; listed
        // names that the request does not filter by have no effect.
        List<String> orNames = requestParams.getOrDefault(OR_PARAMS, List.of()).stream()
                .flatMap(names -> Arrays.stream(names.split(","))).map(String::trim).toList();
        List<String> orConditions = new ArrayList<>();

        for (Map.Entry<String, List<String>> attribute : requestParams.entrySet()) {
            String key = attribute.getKey();
            // Parameters not of the form filter[...], such as paging or sort parameters, are
            // ignored rather than rejected.
            if (!key.startsWith(FILTER_PREFIX) || !key.endsWith("]") || key.equals(OR_PARAMS)) {
                continue;
            }
            // "filter[name]" gives "name".
            String name = key.substring(FILTER_PREFIX.length(), key.length() - 1);
            String column = attributeMapping.get(name);
            if (column == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "query attribute " + key + " is unknown");
            }
            Function<Object, Object> transformation = valueTransformations.getOrDefault(name, Function.identity());
            // A dot is not allowed in a parameter name, so column "t.name" binds as "t_name".
            String parameterBase = column.replace(".", "_");
            // Numbers the values of one attribute, so filter[name]=a&filter[name]=b binds t_name0
            // and t_name1 and both conditions apply.
            int counter = 0;
            for (String value : attribute.getValue()) {
                StringBuilder condition = new StringBuilder();
                if (value.startsWith(IN_OP)) {
                    List<String> placeholders = new ArrayList<>();
                    // Items are not trimmed, so "in:1, 2" binds " 2", and "in:" binds one empty
                    // string. For column t.id, "in:1,2" as the first value gives "t.id in
                    // (:t_id0_0,:t_id1_0)".
                    String[] items = value.substring(IN_OP.length()).split(",");
                    for (int i = 0; i < items.length; i++) {
                        String parameter = parameterBase + i + "_" + counter;
                        placeholders.add(":" + parameter);
                        parameterMap.put(parameter, transformation.apply(items[i]));
                    }
                    condition.append(column).append(" in (").append(String.join(",", placeholders)).append(")");
                } else {
                    // Without a known prefix the whole value is compared for equality, so "GT:5"
                    // matches the text "GT:5". "gt:5" gives "t.size > :t_size0" bound to "5", and
                    // like patterns need their wildcards in the value, as in "like:%abc%".
                    String operator = "=";
                    String operand = value;
                    if (value.startsWith(GT_OP)) {
                        operator = ">";
                        operand = value.substring(GT_OP.length());
                    } else if (value.startsWith(LT_OP)) {
                        operator = "<";
                        operand = value.substring(LT_OP.length());
                    } else if (value.startsWith(LIKE_OP)) {
                        operator = "like";
                        operand = value.substring(LIKE_OP.length());
                    } else if (value.startsWith(ILIKE_OP)) {
                        operator = "ilike";
                        operand = value.substring(ILIKE_OP.length());
                    }
                    String parameter = parameterBase + counter;
                    condition.append(column).append(" ").append(operator).append(" :").append(parameter);
                    // The transformation receives the operand text after the prefix is removed.
                    parameterMap.put(parameter, transformation.apply(operand));
                }
                // Every value of an or-listed name joins the group: with
                // filter[or.params]=name,note and both filtered with "like:%a%", the clause ends
                // in " and (t.name like :t_name0 or t.note like :t_note0)".
                if (orNames.contains(name)) {
                    orConditions.add(condition.toString());
                } else {
                    where.append(" and ").append(condition);
                }
                counter++;
            }
        }
        // The group is added only when it has conditions, so listed names absent from the request
        // leave no empty "()".
        if (!orConditions.isEmpty()) {
            where.append(" and (").append(String.join(" or ", orConditions)).append(")");
        }

        // A copy, so the paging values stay out of the count query's parameterMap.
        Map<String, Object> pageableParameterMap = new HashMap<>(parameterMap);
        String sortString = "";
        if (pageable != null) {
            // An unpaged pageable may still carry a sort, which is then applied with no limit.
            sortString = sortString(pageable.getSort());
            if (pageable.isPaged()) {
                // Paging follows the order by text; page 2 of size 20 binds limit 20 and offset
                // 40.
                sortString += " limit :" + LIMIT_PARAM + " offset :" + OFFSET_PARAM;
                pageableParameterMap.put(LIMIT_PARAM, pageable.getPageSize());
                pageableParameterMap.put(OFFSET_PARAM, pageable.getOffset());
            }
        }
        return ObjectFilter.builder()
                .parameterMap(parameterMap)
                .pagebleParameterMap(pageableParameterMap)
                .whereString(where.toString())
                .sortString(sortString)
                .pageable(pageable)
                .build();
    }

    private String sortString(Sort sort) {
        List<String> orders = new ArrayList<>();
        for (Sort.Order order : sort) {
            // Unknown sort properties are dropped silently, unlike unknown filter names, which
            // answer 400.
            String column = attributeMapping.get(order.getProperty());
            if (column != null) {
                orders.add(column + (order.isAscending() ? " asc" : " desc"));
            }
        }
        // sort=name,desc&sort=id gives " order by t.name desc, t.id asc".
        return orders.isEmpty() ? "" : " order by " + String.join(", ", orders);
    }
}
