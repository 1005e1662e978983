package com.seldelor.util;

/**
 * Creates objects of classes known only at run time.
 */
public class ReflectUtil
{
	/**
	* Create an instance through the public constructor that takes the given arguments; null
	* arguments mean the no-argument constructor.
	*/
	public static Object newInstance(Class type, Object[] args) throws Exception
	{
		if (args == null)
			args = new Object[0];
		for (java.lang.reflect.Constructor<?> c : type.getConstructors())
		{
			Class<?>[] params = c.getParameterTypes();
			boolean fits = params.length == args.length;
			for (int i = 0; fits && i < params.length; i++)
				fits = args[i] == null ? !params[i].isPrimitive() : wrap(params[i]).isInstance(args[i]);
			if (fits)
				return c.newInstance(args);
		}
		throw new NoSuchMethodException(type.getName());
	}

	private static Class<?> wrap(Class<?> c)
	{
		return c.isPrimitive() ? java.lang.invoke.MethodType.methodType(c).wrap().returnType() : c;
	}
} // class ReflectUtil
