/*
 * Reads and writes a single serialized object in one private app file named at construction, and
 * each write replaces the whole file. The list methods and the content methods share that file, so
 * one name should hold one kind of object. Failures never reach callers: reads give null or an
 * empty list, and writes only print the stack trace.
 */
package com.norvetro.sfnp;

import android.content.Context;

import com.norvetro.sfnp.data.BaseContentData;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps one object in the app's private files under the given name, in Java serialized form.
 */
public class Serializator<T> {

	private final Context context;
	private final String name;

	public Serializator(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	/**
	 * The stored list, or an empty one when nothing is stored or it can't be read.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<T> getSerialization() {
		Object data = read();
		// A stored object of another type, such as a BaseContentData, also yields an empty list;
		// the element type is not checked.
		return data instanceof ArrayList ? (ArrayList<T>) data : new ArrayList<T>();
	}

	public ArrayList<T> inSerialize(ArrayList<T> data) {
		// Returns its argument even if the write failed, so callers cannot tell whether it was
		// saved.
		write(data);
		return data;
	}

	public Object getContentSerialization() {
		return read();
	}

	public BaseContentData inContentSerialize(BaseContentData data) {
		write(data);
		return data;
	}

	private Object read() {
		// Any failure gives null, including a missing file or a stored class that no longer
		// deserializes.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	private void write(Object data) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name,
				Context.MODE_PRIVATE))) {
			out.writeObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
