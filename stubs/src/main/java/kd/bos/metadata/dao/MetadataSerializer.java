/*
 * Stand-in of the host platform (no host class of this name): turns metadata and its elements
 * into JSON maps and back. A bean becomes a map of its properties that have a getter and a setter
 * and no @Transient, keyed by the property name with a capital ("Id", "Items", "TableName"), with
 * "_Type_" = its simple class name; reading finds the class of "_Type_" in the metadata packages
 * and sets the properties whose key matches, case ignored. Such a map is written as XML too.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;

import java.beans.Transient;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

public class MetadataSerializer {

    private static final String TYPE = "_Type_";

    private static final String[] PACKAGES = {"kd.bos.metadata.", "kd.bos.metadata.form.", "kd.bos.metadata.form.container.",
            "kd.bos.metadata.form.control.", "kd.bos.metadata.entity.", "kd.bos.metadata.entity.commonfield.",
            "kd.bos.metadata.entity.operation.", "kd.bos.metadata.exception.", "kd.bos.form.operatecol.",
            "kd.bos.nocode.ext.metadata.entity.", "kd.bos.nocode.ext.metadata.entity.field.",
            "kd.bos.nocode.ext.metadata.form.container.", "kd.bos.nocode.ext.metadata.form.control."};

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    public static String toJson(Object bean) {
        return JSON.toJSONString(toMap(bean));
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromMap(JSON.parseObject(json), type);
    }

    /** The map of a bean (see the class comment). */
    public static Map<String, Object> toMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, bean.getClass().getSimpleName());
        for (Method getter : bean.getClass().getMethods()) {
            String property = propertyOf(getter);
            if (property == null || getter.getAnnotation(Transient.class) != null || setter(bean.getClass(), property) == null) {
                continue;
            }
            try {
                Object value = write(getter.invoke(bean));
                if (value != null) {
                    map.put(property, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return map;
    }

    private static Object write(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), write(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(write(v)));
            return list;
        }
        return toMap(value);
    }

    /**
     * The XML element name of a value of a map: a map gives an element per key but "_Type_", a
     * list an element per item (named by its "_Type_", else Item), anything else its text.
     */
    @SuppressWarnings("unchecked")
    public static Element toXml(String name, Object value) {
        Element element = DocumentHelper.createElement(name);
        if (value instanceof Map) {
            ((Map<String, Object>) value).forEach((k, v) -> {
                if (!TYPE.equals(k)) {
                    element.add(toXml(k, v));
                }
            });
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Object type = item instanceof Map ? ((Map<?, ?>) item).get(TYPE) : null;
                element.add(toXml(type == null ? "Item" : type.toString(), item));
            }
        } else if (value != null) {
            element.setText(value.toString());
        }
        return element;
    }

    /** The bean of a map; its class is the one "_Type_" names, else the given one. */
    @SuppressWarnings("unchecked")
    public static <T> T fromMap(Map<String, Object> map, Class<T> type) {
        Class<?> cls = map.get(TYPE) == null ? type : classOf((String) map.get(TYPE));
        try {
            Object bean = cls.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Method setter = setter(cls, entry.getKey());
                if (setter != null && entry.getValue() != null) {
                    setter.invoke(bean, read(entry.getValue(), setter.getGenericParameterTypes()[0]));
                }
            }
            return (T) bean;
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value, Type type) {
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (cls == String.class) {
            return value instanceof String ? value : JSON.toJSONString(value);
        }
        if (cls == int.class || cls == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        if (cls == long.class || cls == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (cls == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(value.toString());
        }
        if (cls.isEnum()) {
            return Enum.valueOf(cls.asSubclass(Enum.class), value.toString());
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(read(item, element));
            }
            return list;
        }
        if (value instanceof Map && cls != Object.class && !Map.class.isAssignableFrom(cls)) {
            return fromMap((Map<String, Object>) value, cls);
        }
        return value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value;
    }

    private static Class<?> classOf(String simpleName) {
        return CLASSES.computeIfAbsent(simpleName, name -> {
            for (String pkg : PACKAGES) {
                try {
                    return Class.forName(pkg + name);
                } catch (ClassNotFoundException e) {
                    // not in this package
                }
            }
            throw new KDBizException("unknown metadata type " + name);
        });
    }

    private static String propertyOf(Method getter) {
        String name = getter.getName();
        if (getter.getParameterCount() != 0 || name.equals("getClass")) {
            return null;
        }
        int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : -1;
        return start < 0 || name.length() == start ? null : name.substring(start);
    }

    private static Method setter(Class<?> cls, String property) {
        for (Method method : cls.getMethods()) {
            if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase("set" + property)) {
                return method;
            }
        }
        return null;
    }
}
