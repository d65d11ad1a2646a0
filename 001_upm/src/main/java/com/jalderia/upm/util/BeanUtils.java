/*
 * Makes a deep copy by writing the object graph to an in-memory byte array with Java serialization
 * and reading it back. A member that is not serializable fails with NotSerializableException,
 * which is an IOException.
 */
package com.jalderia.upm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Descri : 对象处理工具类
 */
public class BeanUtils {

	/**
	 * 深度克隆对象（通过Java序列化），对象及其引用到的所有对象都必须实现java.io.Serializable
	 * 对象之间的相互引用在克隆结果中保持不变（指向克隆后的对象）；对象为空时返回null
	 */
	public static Object clone(Object obj) throws IOException, ClassNotFoundException {
		if(obj == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream is closed at the end of this block, which flushes its buffer, so toByteArray
		// below sees the complete bytes.
		try(ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			return ois.readObject();
		}
	}
}
