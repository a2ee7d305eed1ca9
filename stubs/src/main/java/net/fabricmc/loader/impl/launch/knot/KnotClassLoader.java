// Stand-in for Fabric Loader's Knot class loader: the starts load the game and the mods through it. Of the
// mods' mixins it applies only accessor and invoker interfaces (applying the others needs the real game): the
// target class implements the interface, each @Accessor method reads or writes the field of that name and
// each @Invoker method calls the method of that name. A name the target doesn't have is left unapplied.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;

public final class KnotClassLoader extends URLClassLoader {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    /** Target class (internal name) to the accessor and invoker interfaces mixed into it. */
    private final Map<String, List<ClassNode>> accessors = new HashMap<>();

    private KnotClassLoader(URL[] urls) throws IOException {
        super(urls, ClassLoader.getPlatformClassLoader());
        for (URL mod : Collections.list(getResources("fabric.mod.json"))) {
            JsonObject json = read(mod);
            if (!json.has("mixins")) continue;
            for (JsonElement config : json.getAsJsonArray("mixins")) {
                String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                JsonObject mixins = read(getResource(name));
                String pkg = mixins.get("package").getAsString();
                for (String side : List.of("mixins", "client", "server")) {
                    if (!mixins.has(side)) continue;
                    for (JsonElement mixin : mixins.getAsJsonArray(side)) addAccessor(pkg + "." + mixin.getAsString());
                }
            }
        }
    }

    /** Runs {@code main} of the class inside a Knot loader over this process's class path. */
    public static void launch(String mainClass, String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(url(entry));
        KnotClassLoader loader = new KnotClassLoader(urls.toArray(URL[]::new));
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static URL url(String entry) {
        try {
            return Path.of(entry).toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(entry, e);
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private ClassNode node(String internalName) throws IOException {
        try (InputStream in = getResourceAsStream(internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    /** The annotation, kept in the class file whether it is visible at run time or not. */
    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** Records an accessor or invoker interface under each of its targets. */
    private void addAccessor(String className) throws IOException {
        ClassNode mixin = node(className.replace('.', '/'));
        AnnotationNode target = mixin == null ? null : annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        if (target == null || (mixin.access & Opcodes.ACC_INTERFACE) == 0) return;
        List<String> targets = new ArrayList<>();
        if (value(target, "value") instanceof List<?> types) types.forEach(t -> targets.add(((Type) t).getInternalName()));
        if (value(target, "targets") instanceof List<?> names) names.forEach(n -> targets.add(((String) n).replace('.', '/')));
        targets.forEach(t -> accessors.computeIfAbsent(t, k -> new ArrayList<>()).add(mixin));
    }

    /** The loader itself is shared with the class path it was started from. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.equals(KnotClassLoader.class.getName()) ? KnotClassLoader.class : super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        List<ClassNode> mixins = accessors.get(name.replace('.', '/'));
        if (mixins == null) return super.findClass(name);
        try {
            ClassNode target = node(name.replace('.', '/'));
            if (target == null) throw new ClassNotFoundException(name);
            for (ClassNode mixin : mixins) apply(target, mixin);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void apply(ClassNode target, ClassNode mixin) {
        target.interfaces.add(mixin.name);
        for (MethodNode method : mixin.methods) {
            if ((method.access & Opcodes.ACC_ABSTRACT) == 0) continue;
            AnnotationNode accessor = annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
            AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER);
            MethodNode body = accessor != null ? accessor(target, method, (String) value(accessor, "value"))
                    : invoker != null ? invoker(target, method, (String) value(invoker, "value")) : null;
            if (body != null) target.methods.add(body);
        }
    }

    /** A getter (no arguments) or setter (one) of the named field. */
    private static MethodNode accessor(ClassNode target, MethodNode method, String name) {
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
        if (field == null) return null;
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        Type[] args = Type.getArgumentTypes(method.desc);
        Type returns = Type.getReturnType(method.desc);
        MethodNode body = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        if (!isStatic) body.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (args.length == 0) {
            body.instructions.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
            if (returns.getSort() == Type.OBJECT && !returns.getDescriptor().equals(field.desc)) {
                body.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, returns.getInternalName()));
            }
            body.instructions.add(new InsnNode(returns.getOpcode(Opcodes.IRETURN)));
        } else {
            body.instructions.add(new VarInsnNode(args[0].getOpcode(Opcodes.ILOAD), 1));
            body.instructions.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
            body.instructions.add(new InsnNode(Opcodes.RETURN));
        }
        return body;
    }

    /** A call of the named method with the same arguments. */
    private static MethodNode invoker(ClassNode target, MethodNode method, String name) {
        MethodNode called = target.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(method.desc)).findFirst().orElse(null);
        if (called == null) return null;
        boolean isStatic = (called.access & Opcodes.ACC_STATIC) != 0;
        MethodNode body = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        if (!isStatic) body.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int slot = 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            body.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
        body.instructions.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, target.name, called.name, called.desc, false));
        body.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        return body;
    }
}
