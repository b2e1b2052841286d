// Stand-in host: the Mixin service's part. Reads the mixin configs named in each neoforge.mods.toml and
// merges every @Inject(at = @At("HEAD")) handler into its target class as that class loads: the handler is
// copied into the target, and the target method first calls it and returns when the CallbackInfo was
// cancelled. Uses the ASM that sponge-mixin brings.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class MixinTransformer {
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private final ClassLoader resources;
    private final Map<String, List<Injection>> byTarget = new HashMap<>();

    private record Injection(ClassNode mixin, MethodNode handler, String method) {}

    MixinTransformer(ClassLoader resources) throws IOException {
        this.resources = resources;
        Pattern config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
        for (URL mods : Collections.list(resources.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = mods.openStream()) {
                Matcher matcher = config.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) readConfig(matcher.group(1));
            }
        }
    }

    private void readConfig(String name) throws IOException {
        JsonObject json;
        try (InputStream in = resources.getResourceAsStream(name)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        // Only the common mixins array is read. The client and server arrays that Mixin configs
        // may also list are ignored here.
        for (JsonElement mixin : json.getAsJsonArray("mixins")) {
            ClassNode node = read(pkg + "." + mixin.getAsString());
            List<String> targets = new ArrayList<>();
            for (Object value : values(annotation(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;"))) {
                if (value instanceof Type type) targets.add(type.getInternalName());
                else if (value instanceof String target) targets.add(target.replace('.', '/'));
            }
            for (MethodNode method : node.methods) {
                // Every @Inject is merged at HEAD. Its at point, cancellable flag and other
                // attributes are not read here, unlike Mixin.
                AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
                if (inject == null) continue;
                for (String target : targets) {
                    for (Object selector : listValue(inject, "method")) {
                        byTarget.computeIfAbsent(target, ignored -> new ArrayList<>()).add(new Injection(node, method, (String) selector));
                    }
                }
            }
        }
    }

    byte[] transform(String className, byte[] bytes) throws IOException {
        List<Injection> injections = byTarget.get(className.replace('.', '/'));
        if (injections == null) return bytes;
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
        for (Injection injection : injections) {
            MethodNode handler = injection.handler();
            MethodNode copy = new MethodNode(handler.access, handler.name, handler.desc, handler.signature, handler.exceptions.toArray(new String[0]));
            handler.accept(new MethodRemapper(copy, new SimpleRemapper(injection.mixin().name, target.name)));
            copy.visibleAnnotations = null;
            copy.invisibleAnnotations = null;
            target.methods.add(copy);
            for (MethodNode method : new ArrayList<>(target.methods)) {
                // Selectors match by method name only, so every overload with that name gets the
                // call, while Mixin can also select by descriptor.
                if (method.name.equals(injection.method()) && method != copy) method.instructions.insert(callHandler(target, method, copy));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override
            protected String getCommonSuperClass(String first, String second) {
                // Frames are computed without loading any class: every common supertype is taken
                // as Object, where ASM's default looks the classes up.
                return "java/lang/Object";
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    /** new CallbackInfo(name, true); handler(target's leading arguments..., ci); if (ci.isCancelled()) return; */
    private static InsnList callHandler(ClassNode owner, MethodNode method, MethodNode handler) {
        boolean staticHandler = (handler.access & Opcodes.ACC_STATIC) != 0;
        int callback = method.maxLocals++;
        InsnList code = new InsnList();
        code.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new LdcInsnNode(method.name));
        // The CallbackInfo is always cancellable here. Mixin makes it cancellable only when the
        // @Inject says so, and otherwise cancelling throws.
        code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
        code.add(new VarInsnNode(Opcodes.ASTORE, callback));
        if (!staticHandler) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        Type[] arguments = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < Type.getArgumentTypes(handler.desc).length - 1; i++) {
            code.add(new VarInsnNode(arguments[i].getOpcode(Opcodes.ILOAD), local));
            local += arguments[i].getSize();
        }
        code.add(new VarInsnNode(Opcodes.ALOAD, callback));
        code.add(new MethodInsnNode(staticHandler ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner.name, handler.name, handler.desc, false));
        LabelNode proceed = new LabelNode();
        code.add(new VarInsnNode(Opcodes.ALOAD, callback));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK_INFO, "isCancelled", "()Z", false));
        code.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(proceed);
        return code;
    }

    private ClassNode read(String className) throws IOException {
        try (InputStream in = resources.getResourceAsStream(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String descriptor) {
        for (List<AnnotationNode> list : java.util.Arrays.asList(visible, invisible)) {
            if (list == null) continue;
            for (AnnotationNode node : list) if (node.desc.equals(descriptor)) return node;
        }
        return null;
    }

    private static List<Object> values(AnnotationNode mixin) {
        List<Object> all = new ArrayList<>(listValue(mixin, "value"));
        all.addAll(listValue(mixin, "targets"));
        return all;
    }

    private static List<?> listValue(AnnotationNode node, String name) {
        if (node == null || node.values == null) return List.of();
        for (int i = 0; i < node.values.size(); i += 2) {
            if (node.values.get(i).equals(name)) return node.values.get(i + 1) instanceof List<?> list ? list : List.of(node.values.get(i + 1));
        }
        return List.of();
    }
}
