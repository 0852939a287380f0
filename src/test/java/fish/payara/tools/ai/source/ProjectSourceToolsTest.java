package fish.payara.tools.ai.source;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProjectSourceToolsTest {

    private final ProjectSourceTools tools = new ProjectSourceTools();

    @Test
    void importsGoInOrderAndReplaceAConflict(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("A.java"),
                "package p;\n\nimport java.rmi.Naming;\nimport java.util.List;\n\nclass A {}\n");
        assertEquals("ok: added 'import javax.naming.Naming;' to " + file
                + " (replaced conflicting import 'java.rmi.Naming')", tools.addImport(file.toString(), "javax.naming.Naming"));
        tools.addImport(file.toString(), "java.io.File");
        assertEquals("ok: java.io.File already imported in " + file, tools.addImport(file.toString(), "java.io.File"));
        assertEquals("package p;\n\nimport java.io.File;\nimport java.util.List;\nimport javax.naming.Naming;\n\nclass A {}\n",
                Files.readString(file));
        Path bare = Files.writeString(folder.resolve("B.java"), "package p;\nclass B {}");
        tools.addImport(bare.toString(), "java.util.Map");
        assertEquals("package p;\nimport java.util.Map;\nclass B {}", Files.readString(bare));
        assertTrue(tools.addImport(bare.toString(), " ").startsWith("error: the fqcn argument was null or empty"));
    }

    @Test
    void editsAreRefusedWhenTheyCannotApplyCleanly(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("C.java"), "import a.B;\nclass C { int x; int x2; }\n");
        String path = file.toString();
        assertEquals("error: oldText not found in " + path, tools.applySourceEdit(path, "int y;", "int z;"));
        assertTrue(tools.applySourceEdit(path, "int x", "int y").startsWith("error: oldText appears more than once"));
        assertTrue(tools.applySourceEdit(path, "", "class D {}").startsWith("error: the oldText argument was null or empty"));
        assertTrue(tools.applySourceEdit(path, "import a.B;", "import a.B; // old").startsWith("error: edit would produce a malformed import line"));
        assertTrue(tools.applySourceEdit(path, "import a.B;", "// import a.B;").startsWith("error: edit would comment out an import line"));
        assertEquals("error: not a file: " + folder.resolve("none.java"), tools.applySourceEdit(folder.resolve("none.java").toString(), "a", "b"));
        assertEquals("import a.B;\nclass C { int x; int x2; }\n", Files.readString(file));
        assertEquals("ok: created " + folder.resolve("new/D.java") + " (10 bytes)", tools.applySourceEdit(folder.resolve("new/D.java").toString(), "", "class D {}"));
    }

    @Test
    void anEditLeavesTheRestOfTheFileAlone(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("F.java"), "class F {\n    // note\n    // note\n    int x = 1;\n}\n");
        assertTrue(tools.applySourceEdit(file.toString(), "int x = 1;", "int x = 2;").startsWith("ok: "));
        assertEquals("class F {\n    // note\n    // note\n    int x = 2;\n}\n", Files.readString(file));
    }

    @Test
    void bulkReplaceDryRunWritesNothing(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Path file = Files.writeString(folder.resolve("src/E.java"), "import javax.a.X;\nimport javax.a.Y;\n");
        String dry = tools.bulkReplaceInProject(folder.toString(), "javax.a", "jakarta.a", "**/*.java", true);
        assertTrue(dry.startsWith("DRY RUN — 2 replacement(s) across 1 file(s)"), dry);
        assertTrue(Files.readString(file).startsWith("import javax.a.X;"));
        assertTrue(tools.bulkReplaceInProject(folder.toString(), "javax.a", "jakarta.a", "**/*.java", false).startsWith("applied — 2"));
        assertEquals("import jakarta.a.X;\nimport jakarta.a.Y;\n", Files.readString(file));
    }
}
