/*
 * Reflects a model class once into its table name, ordered columns, id column and association
 * fields, and caches the result per class for the rest of the mapper. Rows are read by matching
 * result-set column labels to these columns and converting each value to the field's Java type
 * through read and convert. link turns a join on an @Assoc field into the column pair the two
 * tables share, and decides which row must be saved first. Field access is opened in the
 * constructor, so Column and Link can later read and write private fields.
 */
package cz.nn.nnmapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How a model class maps to its table: table = class simple name in snake_case, column = field name
 * in snake_case (a lower-case name stays as it is), fields of superclasses included; fields marked
 * {@link Assoc}, static, transient or of a non-value type are no columns.
 */
final class EntityMeta {

    /**
     * Holds one meta per class, built on first use; computeIfAbsent runs the constructor at most
     * once per class, even under concurrent first calls.
     */
    private static final Map<Class<?>, EntityMeta> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final String table;
    final List<Column> columns;
    final Column id;
    final IdType idType;
    /**
     * Keys are snake-case column names. A subclass field with the same column name replaces the
     * superclass entry but keeps that entry's position.
     */
    private final Map<String, Column> byColumn = new LinkedHashMap<>();
    /**
     * Keys are Java field names, so columnOfKey accepts a field name as well as a column name.
     */
    private final Map<String, Column> byField = new LinkedHashMap<>();
    private final List<Field> assocs = new ArrayList<>();

    private EntityMeta(Class<?> type) {
        this.type = type;
        this.table = snakeCase(type.getSimpleName());
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // addFirst puts superclasses first, so their columns come before the subclass's
            // columns and a subclass field wins any name clash.
            hierarchy.addFirst(c);
        }
        Column idColumn = null;
        IdType idKind = null;
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static, transient and compiler-generated fields are never mapped, neither as
                // columns nor as associations.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                // Access is opened once here so that Column and Link can read and write private
                // fields without repeating this step.
                field.setAccessible(true);
                if (field.isAnnotationPresent(Assoc.class)) {
                    assocs.add(field);
                } else if (isValueType(field.getType())) {
                    Column column = new Column(field, snakeCase(field.getName()));
                    byColumn.put(column.name, column);
                    byField.put(field.getName(), column);
                    Id id = field.getAnnotation(Id.class);
                    // If there are several @Id fields, the last one met becomes the id; because
                    // the hierarchy is walked superclass first, a subclass's @Id beats a
                    // superclass's.
                    if (id != null) {
                        idColumn = column;
                        idKind = id.type();
                    }
                }
            }
        }
        // An immutable snapshot of the columns in byColumn order.
        this.columns = List.copyOf(byColumn.values());
        this.id = idColumn;
        this.idType = idKind;
    }

    static EntityMeta of(Class<?> type) {
        return CACHE.computeIfAbsent(type, EntityMeta::new);
    }

    /**
     * Drivers may report labels in upper case, such as ROLEID, so the lookup lower-cases them. A
     * join that names a column the class lacks fails here.
     */
    Column column(String columnName) {
        Column column = byColumn.get(columnName.toLowerCase());
        if (column == null) {
            throw new IllegalStateException("No column " + columnName + " in " + type.getName());
        }
        return column;
    }

    /**
     * The same lookup without the exception; fill uses it to skip result columns that the class
     * does not map.
     */
    Column columnOrNull(String columnName) {
        return byColumn.get(columnName.toLowerCase());
    }

    /**
     * The column named by a caller's key: a field name, else a column name.
     */
    String columnOfKey(String key) {
        // Example: key ownerType finds field ownerType and gives owner_type. Key owner_type misses
        // byField, and snakeCase leaves it as owner_type. An unmapped key still yields its snake
        // form, without any check.
        Column column = byField.get(key);
        return column != null ? column.name : snakeCase(key);
    }

    Column requireId() {
        // Needed wherever a join defaults to the id column, so a class without @Id fails only when
        // an id is required.
        if (id == null) {
            throw new IllegalStateException(type.getName() + " has no @Id field");
        }
        return id;
    }

    Object newInstance() {
        try {
            // Needs a no-argument constructor, which may be private. A missing constructor becomes
            // IllegalStateException with the cause attached.
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Sets the fields whose columns the current row holds, matched by column label.
     */
    void fill(Object entity, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        // JDBC column indexes start at 1. Labels are matched, so an alias such as "select x as
        // roleid" fills roleid.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Column column = columnOrNull(md.getColumnLabel(i));
            if (column != null) {
                // Fields whose columns the row lacks are left untouched, so a partial select
                // leaves them at their defaults on a new instance.
                column.set(entity, read(rs, i, column.field.getType()));
            }
        }
    }

    /**
     * Resolves the association field that a join fills and its join columns.
     */
    Link link(Join<?> join) {
        Field field = null;
        for (Field candidate : assocs) {
            // First pass: an explicit field name must match exactly. Without a name, the first
            // field whose element type is exactly the joined class wins.
            if (join.fieldName != null ? candidate.getName().equals(join.fieldName) : elementType(candidate) == join.type) {
                field = candidate;
                break;
            }
        }
        // The second pass runs only when no name was given and the exact pass failed. It takes the
        // first field whose element type is a supertype of the joined class, so a field declared
        // with type Base accepts a join of a subclass of Base.
        for (int i = 0; field == null && join.fieldName == null && i < assocs.size(); i++) {
            if (elementType(assocs.get(i)).isAssignableFrom(join.type)) {
                field = assocs.get(i);
            }
        }
        if (field == null) {
            throw new IllegalStateException("No @Assoc field for " + join.type.getSimpleName() + " in " + type.getName());
        }
        // The joined class's meta comes from the same cache and is built there if needed.
        EntityMeta there = of(join.type);
        Assoc assoc = field.getAnnotation(Assoc.class);
        String hereColumn;
        String thereColumn;
        // fkHere is checked first, then fkThere, then value, so only the first non-empty one
        // counts. Example: SecRoleMaps has fkHere "roleid=id", which gives here = roleid of
        // sec_role_maps and there = id of sec_roles. Writing "roleid" alone would default there to
        // the joined class's @Id column.
        if (!assoc.fkHere().isEmpty()) {
            String[] parts = assoc.fkHere().split("=");
            hereColumn = parts[0].trim();
            thereColumn = parts.length > 1 ? parts[1].trim() : there.requireId().name;
        } else if (!assoc.fkThere().isEmpty()) {
            // Example: SecRoles has fkThere "roleid", so there is roleid of sec_role_permissions
            // and here defaults to this class's id column.
            String[] parts = assoc.fkThere().split("=");
            thereColumn = parts[0].trim();
            hereColumn = parts.length > 1 ? parts[1].trim() : requireId().name;
        } else {
            hereColumn = assoc.value().trim();
            thereColumn = hereColumn;
        }
        // Both names must be mapped value columns; an unknown name throws IllegalStateException
        // naming the class.
        Column here = column(hereColumn);
        Column other = there.column(thereColumn);
        // the row that the other one points at is saved first
        boolean parentFirst = here == id || other != there.id;
        // many is true only when the field's declared type is a List or a subtype of it; any other
        // field, a Set included, is treated as a single object.
        return new Link(field, List.class.isAssignableFrom(field.getType()), here, other, parentFirst);
    }

    private static Class<?> elementType(Field field) {
        // Example: List<SecRolePermissions> gives SecRolePermissions. A raw List or a wildcard
        // argument gives List itself, and a plain field gives its own type.
        if (Collection.class.isAssignableFrom(field.getType())
                && field.getGenericType() instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments()[0] instanceof Class<?> element) {
            return element;
        }
        return field.getType();
    }

    private static boolean isValueType(Class<?> type) {
        // java.* types count, so String, Integer, BigDecimal, UUID and the java.time types become
        // columns; collections, maps and non-java classes such as nested models do not. && binds
        // tighter than ||, so the collection and map exclusions apply only to the java.* case.
        return type.isPrimitive() || type.isArray() || type.isEnum()
                || type.getName().startsWith("java.") && !Collection.class.isAssignableFrom(type)
                && !Map.class.isAssignableFrom(type);
    }

    /**
     * Example: SecRoleMaps gives sec_role_maps, ownerType gives owner_type, roleid stays roleid,
     * and HTTPServer gives http_server. An underscore goes before an upper-case letter that
     * follows a non-upper-case character other than '_', or that ends an acronym because a
     * lower-case letter follows it. A digit counts as non-upper-case, so a1B gives a1_b.
     */
    static String snakeCase(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // An underscore already present is not doubled: Owner_Type gives owner_type.
                boolean afterLower = i > 0 && !Character.isUpperCase(name.charAt(i - 1)) && name.charAt(i - 1) != '_';
                boolean acronymEnd = i > 0 && Character.isUpperCase(name.charAt(i - 1))
                        && i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (afterLower || acronymEnd) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Wraps an identifier in SQL double quotes, which keeps its case and allows reserved words to
     * be used as names.
     */
    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /**
     * Reads a column of the current row as the given Java type.
     */
    static Object read(ResultSet rs, int index, Class<?> target) throws SQLException {
        // Only these four java.time types are first requested from the driver through the typed
        // JDBC getObject; Instant and all other types go straight to convert.
        if (target == LocalDateTime.class || target == LocalDate.class || target == LocalTime.class
                || target == OffsetDateTime.class) {
            try {
                return rs.getObject(index, target);
            } catch (SQLException e) {
                // a type the driver does not turn into this class directly: converted below
            }
        }
        // This is also the fallback when the typed call throws: the driver's default object is
        // converted below.
        return convert(rs.getObject(index), target);
    }

    /**
     * Converts a value read from the database (or copied from another field) to a field's type.
     */
    static Object convert(Object value, Class<?> target) throws SQLException {
        // SQL NULL stays null for every target; Column.set then decides what a primitive field
        // keeps.
        if (value == null) {
            return null;
        }
        // Primitive targets are handled as their wrapper, for example int as Integer, so that the
        // instance test and the branches below work.
        Class<?> type = target.isPrimitive() ? boxed(target) : target;
        if (type.isInstance(value)) {
            return value;
        }
        // Example: an integer array column read for a String[] field becomes a String[] whose
        // elements are each converted by the String branch. For a non-array target, the elements
        // go into an Object[].
        if (value instanceof java.sql.Array array) {
            Object elements = array.getArray();
            Class<?> component = type.isArray() ? type.getComponentType() : Object.class;
            Object result = Array.newInstance(component, Array.getLength(elements));
            for (int i = 0; i < Array.getLength(elements); i++) {
                Array.set(result, i, convert(Array.get(elements, i), component));
            }
            return result;
        }
        // Booleans become 1 or 0 so a numeric field can take a boolean column; for example, true
        // into an Integer field gives 1.
        if (value instanceof Boolean flag && Number.class.isAssignableFrom(type)) {
            value = flag ? 1 : 0;
        }
        // Narrowing follows Java's rules: a Long of 4294967297 read into an Integer gives 1, its
        // low 32 bits.
        if (value instanceof Number number) {
            if (type == Integer.class) {
                return number.intValue();
            } else if (type == Long.class) {
                return number.longValue();
            } else if (type == Short.class) {
                return number.shortValue();
            } else if (type == Byte.class) {
                return number.byteValue();
            } else if (type == Double.class) {
                return number.doubleValue();
            } else if (type == Float.class) {
                return number.floatValue();
            } else if (type == BigDecimal.class) {
                // Going through the text keeps the decimal digits the number prints, so a Double
                // of 0.1 becomes BigDecimal 0.1 and not its binary expansion. The BigInteger
                // branch below then drops the fraction, so 12.7 gives 12.
                return new BigDecimal(number.toString());
            } else if (type == BigInteger.class) {
                return new BigDecimal(number.toString()).toBigInteger();
            } else if (type == Boolean.class) {
                // Any non-zero number is true; for example, 2 and -1 both give true.
                return number.intValue() != 0;
            } else if (type.isEnum()) {
                // Enum fields stored as numbers are resolved through enumOf.
                return enumOf(type, number.intValue());
            }
        }
        // Any value not matched above becomes text through toString, so a String field accepts
        // numbers, UUIDs and dates alike.
        if (type == String.class) {
            return value.toString();
        }
        // For text values, UUID.fromString rejects malformed text with IllegalArgumentException
        // and enums are looked up by exact constant name. Boolean.valueOf gives true only for
        // "true" in any case, so "1" or "yes" gives false.
        if (value instanceof String text) {
            if (type == UUID.class) {
                return UUID.fromString(text);
            } else if (type.isEnum()) {
                return enumByName(type, text);
            } else if (type == Boolean.class) {
                return Boolean.valueOf(text);
            }
        }
        // Timestamps are read as local wall-clock time before conversion, so Instant and
        // OffsetDateTime targets are placed in the system default zone.
        if (value instanceof Timestamp timestamp) {
            return fromInstantLike(timestamp.toLocalDateTime(), type, value);
        }
        // A SQL date converts only to LocalDate and a SQL time only to LocalTime; any other target
        // falls through to the exception.
        if (value instanceof java.sql.Date date && type == LocalDate.class) {
            return date.toLocalDate();
        }
        if (value instanceof Time time && type == LocalTime.class) {
            return time.toLocalTime();
        }
        // Driver java.time values: an OffsetDateTime is shifted to the system zone and then
        // converted like a timestamp; for example, 10:00 at +02:00 becomes 08:00 on a UTC system.
        // Other temporals, such as LocalDate or Instant, are not converted here.
        if (value instanceof Temporal temporal) {
            LocalDateTime local = temporal instanceof OffsetDateTime offset
                    ? offset.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
                    : temporal instanceof LocalDateTime ldt ? ldt : null;
            if (local != null) {
                return fromInstantLike(local, type, value);
            }
        }
        // Reached by any pair not handled above, for example a String read for an Integer field.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    /**
     * Shared by Timestamp and java.time values. A java.util.Date field also gets a Timestamp,
     * which is a subclass of Date.
     */
    private static Object fromInstantLike(LocalDateTime local, Class<?> type, Object value) {
        if (type == LocalDateTime.class) {
            return local;
        } else if (type == LocalDate.class) {
            return local.toLocalDate();
        } else if (type == OffsetDateTime.class) {
            // The local time is placed in the system default zone; during a daylight-saving
            // overlap, java.time picks the earlier offset.
            return local.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        } else if (type == Instant.class) {
            return local.atZone(ZoneId.systemDefault()).toInstant();
        } else if (type == Timestamp.class || type == java.util.Date.class) {
            return Timestamp.valueOf(local);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object enumOf(Class<?> type, int code) {
        // Compares each constant's getCode result with the stored number. The first match wins,
        // and no match gives null, which leaves the field null.
        for (Object constant : type.getEnumConstants()) {
            try {
                if (((Number) type.getMethod("getCode").invoke(constant)).intValue() == code) {
                    return constant;
                }
            } catch (ReflectiveOperationException e) {
                // An enum without getCode falls back to the ordinal while checking the first
                // constant: code 2 gives the third constant, and a code outside the constants
                // throws ArrayIndexOutOfBoundsException.
                return type.getEnumConstants()[code];
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumByName(Class<?> type, String name) {
        // The name must match a constant exactly, case included; otherwise Enum.valueOf throws
        // IllegalArgumentException.
        return Enum.valueOf((Class<? extends Enum>) type, name);
    }

    private static Class<?> boxed(Class<?> primitive) {
        return switch (primitive.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "short" -> Short.class;
            case "byte" -> Byte.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "boolean" -> Boolean.class;
            // char is the only primitive left once the others are listed.
            default -> Character.class;
        };
    }

    /**
     * A mapped column and its field.
     */
    static final class Column {
        final Field field;
        final String name;

        Column(Field field, String name) {
            this.field = field;
            this.name = name;
        }

        Object get(Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Sets a value converted to the field's type; a null leaves a primitive field as it is.
         */
        void set(Object entity, Object value) throws SQLException {
            // Every value goes through convert, so rows read by fill and values copied between
            // fields share one conversion path.
            Object converted = convert(value, field.getType());
            // Example: a NULL verified column leaves SecUsers.verified at false on a new instance.
            if (converted == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                field.set(entity, converted);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The association field that a join fills and its join columns: {@code here} in the parent's
     * table equals {@code there} in the joined table.
     */
    record Link(Field field, boolean many, Column here, Column there, boolean parentFirst) {

        /**
         * Works on private fields because the EntityMeta constructor already made every non-static
         * field accessible. Access errors become IllegalStateException.
         */
        Object get(Object parent) {
            try {
                return field.get(parent);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Replaces the whole field value: a List for a many link or a single object otherwise. The
         * caller builds that value.
         */
        void set(Object parent, Object value) {
            try {
                field.set(parent, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
