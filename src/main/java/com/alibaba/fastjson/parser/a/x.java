/*
 * Reads one integer field value, either directly through lexer.r() when lexer.d() is 2 or through
 * parser.j() converted by g.m. It then stores the value in fieldValues under a.c() when there is
 * no target object, or passes it to a(object, value).
 */
package com.alibaba.fastjson.parser.a;

import com.alibaba.fastjson.b.g;
import com.alibaba.fastjson.parser.c;
import com.alibaba.fastjson.parser.d;
import com.alibaba.fastjson.parser.i;

import java.lang.reflect.Type;
import java.util.Map;

public class x extends r {

    public x(i mapping, Class<?> clazz, com.alibaba.fastjson.b.c fieldInfo){
        super(clazz, fieldInfo);
    }

    @Override
    public void a(c parser, Object object, Type objectType, Map<String, Object> fieldValues) {
        final d lexer = parser.k();

        if (lexer.d() == 2) { // 整型的变量特殊处理
            int intVal = lexer.r();
            // lexer.a(16) runs after the int is consumed and before it is stored, matching the
            // null branch below.
            lexer.a(16);

            if (object == null) {
                fieldValues.put(a.c(), intVal); // 直接将值放到中数据结构中
            } else {
                a(object, intVal);
            }
        } else {
            Integer value;
            if (lexer.d() == 8) {
                // When lexer.d() is 8, no value is parsed and the field value becomes null.
                value = null;
                lexer.a(16);
            } else {
                Object obj = parser.j();
                value = g.m(obj); // obj转化成int
            }

            // A null cannot go into a primitive int, so the field is left untouched; a boxed
            // Integer field still receives null.
            if (value == null && d() == int.class) {
                return;
            }

            if (object == null) {
                fieldValues.put(a.c(), value);
            } else {
                a(object, value);
            }
        }
    }

    @Override
    public int a() {
        return 2;
    }
}
