// Stand-in for the Java 8 runtime that Elasticsearch 1.7.6 expects: a java agent that makes its RuntimeMXBean.getBootClassPath() calls return "".
package com.zenlafen.stubs.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * On Java 9 and later getBootClassPath() throws, which fails Elasticsearch's JvmInfo; each such
 * call in an Elasticsearch class is replaced, as it loads, by the empty string.
 */
public class BootClassPathAgent implements ClassFileTransformer
{
    public static void premain(String arguments, Instrumentation instrumentation)
    {
        instrumentation.addTransformer(new BootClassPathAgent(), true);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes)
    {
        if (className == null || !className.startsWith("org/elasticsearch/")) return null;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
            {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions))
                {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String methodDescriptor, boolean isInterface)
                    {
                        // Java 8 answers the boot class path and Java 9 and later throw
                        // UnsupportedOperationException; here every such call yields the empty
                        // string.
                        if (owner.equals("java/lang/management/RuntimeMXBean") && method.equals("getBootClassPath"))
                        {
                            // the bean on the stack is dropped and "" stands for its answer
                            super.visitInsn(Opcodes.POP);
                            super.visitLdcInsn("");
                            changed[0] = true;
                        }
                        else
                        {
                            super.visitMethodInsn(opcode, owner, method, methodDescriptor, isInterface);
                        }
                    }
                };
            }
        }, 0);
        return changed[0] ? writer.toByteArray() : null;
    }
}
