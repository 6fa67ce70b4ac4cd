/*
 * Runs the extractor's command-line entry point end to end and checks what it prints. Before each
 * test a fixed sample source is written into a temporary directory. The run helper then calls main
 * with flag arguments while capturing standard output. Tests cover reformatting, selective removal
 * of comments, package and imports, definition and usage lookup over a line range, and the hint
 * printed when an option is missing. Several tests also confirm that the file on disk still equals
 * the sample afterwards.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaFileExtractorTest {

    /**
     * The trailing numbers label each source line so the line and column ranges expected below can
     * be checked against them. The final empty element makes the text end with a newline.
     */
    private static final String SOURCE = String.join("\n",
            "package demo;",                    // 1
            "",                                 // 2
            "import java.util.List;",           // 3
            "",                                 // 4
            "// A sample class",                // 5
            "public class Sample {",            // 6
            "    int twice(int v) {",           // 7
            "        return v * 2;",            // 8
            "    }",                            // 9
            "",                                 // 10
            "    int run() {",                  // 11
            "        int a = 3;",               // 12
            "        int b = twice(a);",        // 13
            "        a = a + b;",               // 14
            "        return twice(a);",         // 15
            "    }",                            // 16
            "    int sum(int c) {",             // 17
            "        int d = 1, e = 2;",        // 18
            "        return c + d + e + c;",    // 19
            "    }",                            // 20
            "}",                                // 21
            "");

    /**
     * JUnit injects a fresh temporary directory for each test, so every test starts from its own
     * unmodified copy of the sample.
     */
    @TempDir
    Path dir;

    private String path;

    @BeforeEach
    void writeSource() throws Exception {
        Path file = dir.resolve("Sample.java");
        Files.writeString(file, SOURCE);
        // Kept as a string because main receives only string arguments.
        path = file.toString();
    }

    /**
     * Swaps System.out for an in-memory stream, runs main, and returns what was printed. The
     * finally block restores the real stream even if main throws, so later output is not captured
     * by mistake.
     */
    private static String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            JavaFileExtractor.main(args);
        } finally {
            System.setOut(original);
        }
        // Windows line endings are normalized so that expectations written with plain newlines
        // match on every platform.
        return out.toString("UTF-8").replace("\r\n", "\n");
    }

    @Test
    void reformatPrintsTheParsedFileAndLeavesItUnchanged() throws Exception {
        String out = run("-path", path, "-reformat");
        assertTrue(out.startsWith("package demo;\n"));
        assertTrue(out.contains("import java.util.List;"));
        assertTrue(out.contains("// A sample class"));
        assertTrue(out.contains("    int twice(int v) {\n        return v * 2;\n    }"));
        // Comparing the file with SOURCE shows that reformat only prints its result and does not
        // rewrite the file.
        assertEquals(SOURCE, Files.readString(Path.of(path)));
    }

    @Test
    void customEditRemovesOnlyWhatItsFlagsName() throws Exception {
        // With all three removal flags, everything before the class declaration is gone, so the
        // output starts at the class.
        String all = run("-path", path, "-customEdit", "-removeComments", "-removePackage", "-removeImports");
        assertTrue(all.startsWith("public class Sample {"));
        assertFalse(all.contains("package demo;"));
        assertFalse(all.contains("import java.util.List;"));
        assertFalse(all.contains("A sample class"));

        // Only imports are removed here, so the package line and the comment must survive.
        String importsOnly = run("-path", path, "-customEdit", "-removeImports");
        assertTrue(importsOnly.contains("package demo;"));
        assertTrue(importsOnly.contains("// A sample class"));
        assertFalse(importsOnly.contains("import java.util.List;"));
        assertEquals(SOURCE, Files.readString(Path.of(path)));
    }

    @Test
    void definitionsOfVariablesAndMethodsInTheRange() throws Exception {
        String out = run("-path", path, "-definitions", "-startLine", "13", "-endLine", "13");
        assertTrue(out.startsWith("Definitions of variables:\nIdentifier: a\n"
                + "Definition range: Optional[(line 12,col 9)-(line 12,col 17)]\n"
                + "Definition code: int a = 3\n"), out);
        // The method's code is printed re-indented from the left margin rather than with its
        // indentation in the file.
        assertTrue(out.contains("\nDefinitions of methods:\nMethod: twice\n"
                + "Signature: demo.Sample.twice(int)\n"
                + "Definition range: Optional[(line 7,col 5)-(line 9,col 5)]\n"
                + "Definition code: int twice(int v) {\n    return v * 2;\n}\n"), out);

        String parameter = run("-path", path, "-definitions", "-startLine", "19", "-endLine", "19");
        assertTrue(parameter.startsWith("Definitions of variables:\nIdentifier: c\n"
                + "Definition range: Optional[(line 17,col 13)-(line 17,col 17)]\n"
                + "Definition code: int c\n"), parameter);
    }

    @Test
    void usagesListEveryOtherOccurrenceWithItsStatement() throws Exception {
        String out = run("-path", path, "-usages", "-startLine", "13", "-endLine", "13");
        assertTrue(out.startsWith("Usages of variables:\nIdentifier: a\n"
                + "Usage point 1:\nUsage range: Optional[(line 14,col 9)-(line 14,col 9)]\nUsage code: a = a + b;\n"
                + "Usage point 2:\nUsage range: Optional[(line 14,col 13)-(line 14,col 13)]\nUsage code: a = a + b;\n"
                + "Usage point 3:\nUsage range: Optional[(line 15,col 22)-(line 15,col 22)]\nUsage code: return twice(a);\n"),
                out);
        assertTrue(out.contains("\nUsages of methods:\nMethod: twice\n"
                + "Usage point 1:\nUsage range: Optional[(line 15,col 16)-(line 15,col 23)]\nUsage code: return twice(a);\n"),
                out);
        assertFalse(out.contains("line 13,"), "the queried occurrence is not its own usage");

        // A parameter is matched too, and d and e, though declared together, are not each other's usages.
        assertEquals("Usages of variables:\nIdentifier: c\n"
                + "Usage point 1:\nUsage range: Optional[(line 19,col 28)-(line 19,col 28)]\nUsage code: return c + d + e + c;\n\n"
                + "Identifier: c\n"
                + "Usage point 1:\nUsage range: Optional[(line 19,col 16)-(line 19,col 16)]\nUsage code: return c + d + e + c;\n\n"
                + "\nUsages of methods:\n",
                run("-path", path, "-usages", "-startLine", "19", "-endLine", "19"));
    }

    @Test
    void rangeKeepsOnlyNodesLyingWhollyInside() throws Exception {
        // Lines 12..14 hold a, b and twice; the method spanning 11..16 and the other call on 15
        // are outside, as is anything when the range is empty.
        String out = run("-path", path, "-definitions", "-startLine", "12", "-endLine", "14");
        assertTrue(out.contains("Identifier: b\n"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of matches. twice must be listed exactly once.
        assertEquals(1, out.split("Method: twice", -1).length - 1, out);
        // A start line after the end line selects nothing, yet both section headers are still
        // printed.
        String empty = run("-path", path, "-definitions", "-startLine", "14", "-endLine", "13");
        assertEquals("Definitions of variables:\n\nDefinitions of methods:\n", empty);
    }

    @Test
    void missingOptionsPrintAHint() throws Exception {
        // Each call leaves out one required option, and the hint names exactly the one that is
        // missing.
        assertEquals("Please specify the path to the Java file\n", run("-reformat"));
        assertEquals("Please specify the mode: -reformat, -definitions, or -usages\n", run("-path", path));
        assertEquals("Please specify the start line of the code block\n",
                run("-path", path, "-definitions", "-endLine", "13"));
        assertEquals("Please specify the end line of the code block\n",
                run("-path", path, "-usages", "-startLine", "13"));
    }
}
