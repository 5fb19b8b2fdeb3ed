package com.obtevia.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL10 that a GLSurfaceView hands its renderer (Robolectric runs no GL): it
 * draws nothing, records every call with its arguments, and keeps the vertex and colour arrays
 * last pointed at, so a test can drive a renderer and see what it draws.
 */
public final class RecordingGL10 implements InvocationHandler {

	/** One entry a call, e.g. "glRotatef[15.0, 0.0, 1.0, 0.0]". */
	public final List<String> calls = new ArrayList<String>();
	public FloatBuffer vertices;
	public FloatBuffer colors;
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		if (method.getName().equals("glVertexPointer"))
			vertices = (FloatBuffer) args[3];
		if (method.getName().equals("glColorPointer"))
			colors = (FloatBuffer) args[3];
		calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
		Class<?> type = method.getReturnType();
		return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
	}
}
