/*
 * Decodes bytes by reflectively calling the target class's static parseFrom(byte[]).
 */
package com.norlelor.protobuf.parser.pb;

import java.lang.reflect.Method;

/**
 * 用消息类自身的 parseFrom(byte[]) 解析 protobuf 回包
 */
public class ParserHelper<T> {

    private final Class<T> mClass;

    public ParserHelper(Class<T> clazz) {
        mClass = clazz;
    }

    public T deserialize(byte[] data) throws Exception {
        Method parseFrom = mClass.getMethod("parseFrom", byte[].class);
        // The cast to Object passes the array as one argument, instead of spreading it out as
        // varargs.
        return mClass.cast(parseFrom.invoke(null, (Object) data));
    }
}
