/*
 * Builds an empty JSONArray, lets parser.b fill it, and returns it through an unchecked cast, so a
 * mismatched T fails only at the caller.
 */
package com.alibaba.fastjson.parser.a;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.c;

import java.lang.reflect.Type;

public class y implements aj {

    public final static y   a = new y();

    @Override
    public <T> T a(c parser, Type clazz, Object fieldName) { // 实现一个简单的反序列化方法
        JSONArray array = new JSONArray();

        parser.b(array);
        return (T)array;
    }

    @Override
    public int a() {
        return 14;
    }
}
