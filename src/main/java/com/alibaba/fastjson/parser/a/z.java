/*
 * The clazz and fieldName arguments are ignored, and the unchecked cast means a wrong T only fails
 * where the caller uses it.
 */
package com.alibaba.fastjson.parser.a;

import com.alibaba.fastjson.parser.c;

import java.lang.reflect.Type;

/**
 * 简单的对象反序列化方法实现,没有什么额外的操作，直接调用了parser.e()
 */
public class z implements aj {

    public final static z   a = new z();

    @Override
    public <T> T a(c parser, Type clazz, Object fieldName) {
        return (T)parser.e();
    }

    @Override
    public int a() {
        return 12;
    }

}
