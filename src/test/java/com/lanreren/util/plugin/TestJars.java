/*
 * Generates small class files with the JDK class-file API and packs them into jars. This gives the
 * plugin tests classes that implement a chosen interface, create a chosen class, or declare a
 * dependency jar. classBytes makes the bytes and jar writes them under paths derived from binary
 * names; the short jar overload chains the two for a one-class jar.
 */
package com.lanreren.util.plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes jars of classes made with the class-file API, for the plugin and jar tests.
 */
public final class TestJars {

	private TestJars() {
	}

	/**
	 * A public class with a public no-argument constructor.
	 *
	 * @param pInterface an interface it implements, or null
	 * @param pInstantiated a class its constructor creates, or null
	 * @param pDeclaredJar the one path its getUrlArray() returns, or null for no such method
	 */
	public static byte[] classBytes(String pName, String pInterface, String pInstantiated, String pDeclaredJar) {
		return ClassFile.of().build(ClassDesc.of(pName), clazz -> {
			clazz.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_SUPER);
			if (pInterface != null) {
				clazz.withInterfaceSymbols(ClassDesc.of(pInterface));
			}
			clazz.withMethodBody(ConstantDescs.INIT_NAME, ConstantDescs.MTD_void, ClassFile.ACC_PUBLIC, code -> {
				// Every constructor must first call a superclass constructor; here that is
				// Object's no-argument one, called on this.
				code.aload(0).invokespecial(ConstantDescs.CD_Object, ConstantDescs.INIT_NAME, ConstantDescs.MTD_void);
				if (pInstantiated != null) {
					ClassDesc instantiated = ClassDesc.of(pInstantiated);
					// new, dup and invokespecial create and initialise the instance, and pop
					// discards it; this constructor therefore fails at run time if pInstantiated
					// cannot be resolved.
					code.new_(instantiated).dup().invokespecial(instantiated, ConstantDescs.INIT_NAME, ConstantDescs.MTD_void).pop();
				}
				code.return_();
			});
			if (pDeclaredJar != null) {
				// Builds a one-element String array and returns it: push size 1, create the array,
				// dup to keep it, push index 0 and the path, store, return.
				clazz.withMethodBody("getUrlArray", MethodTypeDesc.of(ConstantDescs.CD_String.arrayType()), ClassFile.ACC_PUBLIC,
						code -> code.iconst_1().anewarray(ConstantDescs.CD_String).dup().iconst_0().ldc(pDeclaredJar).aastore().areturn());
			}
		});
	}

	/**
	 * Writes a jar of the given entries; a class entry is given by its binary name, e.g. "a.B".
	 */
	public static Path jar(Path pJar, Manifest pManifest, Map<String, byte[]> pEntries) throws IOException {
		try (OutputStream file = Files.newOutputStream(pJar);
				JarOutputStream out = pManifest == null ? new JarOutputStream(file) : new JarOutputStream(file, pManifest)) {
			for (Map.Entry<String, byte[]> entry : pEntries.entrySet()) {
				// A key that contains a slash is used as the entry path unchanged, so META-INF
				// entries pass through; otherwise a.B becomes a/B.class.
				String name = entry.getKey().contains("/") ? entry.getKey() : entry.getKey().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(name));
				out.write(entry.getValue());
				out.closeEntry();
			}
		}
		// The path is returned so callers can chain, for example turning it into a URL for a class
		// loader.
		return pJar;
	}

	public static Path jar(Path pJar, String pClassName, String pInterface, String pInstantiated) throws IOException {
		return jar(pJar, null, Map.of(pClassName, classBytes(pClassName, pInterface, pInstantiated, null)));
	}
}
