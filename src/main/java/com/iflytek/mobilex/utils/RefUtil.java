/*
 * Reads a field by name through reflection, starting at the object's own class and walking up to
 * Object.
 */
package com.iflytek.mobilex.utils;

import java.lang.reflect.Field;

public class RefUtil {

    /**
     * 读取对象（含父类）的私有字段
     */
    public static Object getValue(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // The first class that declares the name wins, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
