/*
 * Collects each class in an archive that carries kotlin.Metadata, with its internal name, the
 * version from the annotation's mv array and the nested archive it came from. scanArchive walks
 * the ZIP entries in one forward pass. It hands class bytes to readMetadata and recurses into
 * nested archives, which are read whole into memory.
 */
package io.github.velrerel.kdrift

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

/**
 * Reads the kotlin.Metadata version of every class in a JAR or AAR, archives nested in it included.
 */
class MetadataScanner {

    fun scanDetailed(file: File): List<ClassMetadata> =
        file.inputStream().use { scanArchive(it, null) }

    private fun scanArchive(input: InputStream, nestedPath: String?): List<ClassMetadata> {
        val found = mutableListOf<ClassMetadata>()
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            val name = entry.name
            // readBytes reads only the current entry. Entries that are neither class files nor
            // archives are passed over by the next nextEntry call.
            if (name.endsWith(".class")) {
                readMetadata(zip.readBytes(), nestedPath)?.let { found.add(it) }
            } else if (name.endsWith(".jar") || name.endsWith(".aar")) {
                // An AAR's classes.jar and libs/*.jar, or a fat JAR's bundled jars, are read in memory;
                // deeper levels are joined with "!/".
                val path = if (nestedPath == null) name else "$nestedPath!/$name"
                found.addAll(scanArchive(ByteArrayInputStream(zip.readBytes()), path))
            }
        }
        return found
    }

    private fun readMetadata(bytes: ByteArray, nestedPath: String?): ClassMetadata? {
        val reader = ClassReader(bytes)
        var version: IntArray? = null
        // The skip flags drop method bodies, debug data and frames. Class-level annotations are
        // still visited, and they are all this needs.
        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                if (descriptor != "Lkotlin/Metadata;") return null
                return object : AnnotationVisitor(Opcodes.ASM9) {
                    override fun visit(name: String?, value: Any?) {
                        if (name == "mv" && value is IntArray) version = value
                    }
                }
            }
        }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
        // Classes without kotlin.Metadata, such as plain Java ones, yield null and are left out.
        // mv 2,4,0 becomes version 2.4.0, and className stays slash-separated, as in com/fat/Main.
        val mv = version ?: return null
        return ClassMetadata(
            reader.className,
            KotlinVersion(mv[0], mv[1], mv[2]),
            nestedPath
        )
    }
}
