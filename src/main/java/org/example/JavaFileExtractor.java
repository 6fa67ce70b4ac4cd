/*
 * Parses one Java source file with JavaParser and prints to standard output either a
 * pretty-printed copy, a copy with comments, package or imports stripped, or the definitions or
 * usages of the names and method calls found inside a line range. main reads the flags built by
 * getOptions and picks one mode by precedence: reformat first, then customEdit, then definitions
 * or usages. Only the definitions and usages mode installs a symbol resolver on the shared
 * StaticJavaParser configuration, and it does so before parsing, because the resolve() calls in
 * findDefinitions and findUsages need it. A node that fails to resolve is skipped without any
 * message.
 */
package org.example;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserMethodDeclaration;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class JavaFileExtractor {

    /**
     * If both -definitions and -usages are given, definitions wins, and a missing -path only
     * prints a message; an unknown flag makes parse throw ParseException, and a non-numeric line
     * bound makes Integer.parseInt throw NumberFormatException out of main.
     */
    public static void main(String[] args) throws FileNotFoundException, ParseException {
        CommandLineParser parser = new DefaultParser();
        Options options = getOptions();
        CommandLine commandLine = parser.parse(options, args);

        String filePath = null;
        if (commandLine.hasOption("path")) {
            filePath = commandLine.getOptionValue("path");
            File file = new File(filePath);
            if (commandLine.hasOption("reformat")) {
                reformatFile(file);
            } else if(commandLine.hasOption("customEdit")){
                customEdit(file, commandLine);
            } else {
                // The -definitions or -usages check comes before the line bounds, so a run with
                // neither flag stops here even when both bounds are given.
                if (!commandLine.hasOption("definitions") && !commandLine.hasOption("usages")) {
                    System.out.println("Please specify the mode: -reformat, -definitions, or -usages");
                    return;
                }
                int startLine, endLine;
                if(commandLine.hasOption("startLine")) {
                    startLine = Integer.parseInt(commandLine.getOptionValue("startLine"));
                } else {
                    startLine = 0;
                    System.out.println("Please specify the start line of the code block");
                    return;
                }
                if(commandLine.hasOption("endLine")) {
                    endLine = Integer.parseInt(commandLine.getOptionValue("endLine"));
                } else {
                    endLine = 0;
                    System.out.println("Please specify the end line of the code block");
                    return;
                }

                // The resolver is set on the global parser configuration and must be in place
                // before the parse below, so the compilation unit it returns can answer resolve().
                TypeSolver typeSolver = new CombinedTypeSolver();
                JavaSymbolSolver symbolSolver = new JavaSymbolSolver(typeSolver);
                StaticJavaParser.getParserConfiguration().setSymbolResolver(symbolSolver);

                CompilationUnit cu = StaticJavaParser.parse(file);
                ArrayList<Node> nodes = new ArrayList<>();

                cu.findAll(Node.class).forEach(
                        node -> {
                            if(node.getBegin().isPresent() && node.getBegin().get().line >= startLine) {
                                if(node.getEnd().isPresent() && node.getEnd().get().line <= endLine) {
                                    nodes.add(node);
                                }
                            }
                        });

                if(commandLine.hasOption("definitions")) {
                    findDefinitions(nodes);
                } else {
                    findUsages(nodes, cu);
                }
            }
        } else {
            System.out.println("Please specify the path to the Java file");
        }

    }

    /**
     * Each removal flag acts on its own; with none of them set the output equals the reformat
     * mode.
     */
    private static void customEdit(File file, CommandLine commandLine) throws FileNotFoundException {
        CompilationUnit cu = StaticJavaParser.parse(file);
        if(commandLine.hasOption("removeComments")) {
            cu.getAllComments().forEach(Node::remove);
        }
        if(commandLine.hasOption("removePackage")) {
            cu.getPackageDeclaration().ifPresent(Node::remove);
        }
        if(commandLine.hasOption("removeImports")) {
            // The imports are copied first because each remove() alters the unit's own import
            // list, which would shift elements under a loop over that list.
            List<Node> imports = new ArrayList<>(cu.getImports());
            for (Node node : imports) {
                node.remove();
            }
        }

        System.out.println(cu.toString());
    }

    /**
     * For each selected name or call, every other expression of the same kind anywhere in the
     * unit, not only in the range, is reported if it resolves to the same declaration node; a name
     * selected twice yields two identical entries.
     */
    private static void findUsages(ArrayList<Node> nodes, CompilationUnit cu) {
        ArrayList<String> variables_results = new ArrayList<>();
        ArrayList<String> methods_results = new ArrayList<>();

        List<NameExpr> nameExprs = cu.findAll(NameExpr.class);
        List<MethodCallExpr> methodCallExprs = cu.findAll(MethodCallExpr.class);
        for (Node node : nodes) {
            if (node instanceof NameExpr) {
                try {
                    // If the selected expression cannot be resolved, the outer catch drops it and
                    // no entry is made.
                    ResolvedValueDeclaration resolve = ((NameExpr) node).resolve();
                    int counter = 1;
                    StringBuilder complete_variable_result = new StringBuilder();
                    for (NameExpr nameExpr : nameExprs) {
                        try {
                            ResolvedValueDeclaration nameExprResolve = nameExpr.resolve();
                            // The selected occurrence itself is left out of its own usage list.
                            if (System.identityHashCode(node) != System.identityHashCode(nameExpr)) {
                                // Declarators such as "int a = 1, b = 2" share one declaration
                                // node, so the name is compared as well.
                                if (System.identityHashCode(nameExprResolve.toAst().get()) == System.identityHashCode(resolve.toAst().get()) && nameExpr.getName().equals(((NameExpr) node).getName())) {
                                    // getRange returns an Optional, so the range prints in
                                    // Optional[...] form.
                                    complete_variable_result.append("Usage point ").append(counter++).append(":\n").append("Usage range: ").append(nameExpr.getRange().toString()).append("\n");
                                    Node currentNode = nameExpr;

                                    // Climb to the outermost node below the enclosing block (or the root)
                                    while (currentNode.getParentNode().isPresent()) {
                                        Node parent = currentNode.getParentNode().get();
                                        if (parent instanceof BlockStmt) {
                                            break;
                                        }
                                        currentNode = parent;
                                    }

                                    // For x in "y = x + 1;" inside a block, the climb goes name,
                                    // binary expression, assignment, expression statement and
                                    // stops at the block, so the whole statement "y = x + 1;" is
                                    // printed.
                                    complete_variable_result.append("Usage code: ").append(currentNode.toString()).append("\n");
                                }
                            }
                        } catch (Exception e) {
                            // An occurrence that fails to resolve, or whose declaration has no AST
                            // node so that get() throws, is passed over without affecting the
                            // other occurrences.
                            continue;
                        }
                    }
                    // Only identifiers with at least one other usage get an entry, and the header
                    // is inserted at the front once the loop has shown there is something to head.
                    if (complete_variable_result.length() > 0) {
                        complete_variable_result.insert(0, "Identifier: " + ((NameExpr) node).getName() + "\n");
                        variables_results.add(complete_variable_result.toString());
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            if (node instanceof MethodCallExpr) {
                try {
                    ResolvedMethodDeclaration resolve = ((MethodCallExpr) node).resolve();
                    int counter = 1;
                    StringBuilder complete_method_result = new StringBuilder();
                    for (MethodCallExpr methodExpr : methodCallExprs) {
                        try {
                            ResolvedMethodDeclaration methodExprResolve = methodExpr.resolve();
                            if (System.identityHashCode(node) != System.identityHashCode(methodExpr)) {
                                // Matching on the wrapped declaration node keeps overloads with
                                // the same name apart; a declaration that is not a
                                // JavaParserMethodDeclaration makes the cast throw, which the
                                // catch handles.
                                if (System.identityHashCode(((JavaParserMethodDeclaration) methodExprResolve).getWrappedNode()) == System.identityHashCode(((JavaParserMethodDeclaration) resolve).getWrappedNode())) {
                                    complete_method_result.append("Usage point ").append(counter++).append(":\n").append("Usage range: ").append(methodExpr.getRange().toString()).append("\n");
                                    Node currentNode = methodExpr;

                                    // Climb to the outermost node below the enclosing block (or the root)
                                    while (currentNode.getParentNode().isPresent()) {
                                        Node parent = currentNode.getParentNode().get();
                                        if (parent instanceof BlockStmt) {
                                            break;
                                        }
                                        currentNode = parent;
                                    }

                                    complete_method_result.append("Usage code: ").append(currentNode.toString()).append("\n");
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (complete_method_result.length() > 0) {
                        // The counter restarts at 1 for each selected call, so usage numbers are
                        // local to one entry.
                        complete_method_result.insert(0, "Method: " + ((MethodCallExpr) node).getName() + "\n");
                        methods_results.add(complete_method_result.toString());
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        // Variables are printed before methods, each entry followed by a blank line from println.
        System.out.println("Usages of variables:");
        for(String variable_result : variables_results) {
            System.out.println(variable_result);
        }
        System.out.println("\nUsages of methods:");
        for(String method_result : methods_results) {
            System.out.println(method_result);
        }
    }

    /**
     * Produces one entry for each selected name or call that resolves, in tree order and without
     * removing duplicates.
     */
    private static void findDefinitions(ArrayList<Node> nodes) {
        ArrayList<String> variables_results = new ArrayList<>();
        ArrayList<String> methods_results = new ArrayList<>();

        for (Node node : nodes) {
            if (node instanceof NameExpr) {
                try {
                    // Names whose declaration cannot be resolved, or has no AST node, are skipped
                    // by the catch below.
                    ResolvedValueDeclaration resolve = ((NameExpr) node).resolve();
                    String variable_result = "Identifier: " + ((NameExpr) node).getName() +
                            "\nDefinition range: " + resolve.toAst().get().getRange().toString() +
                            "\nDefinition code: " + resolve.toAst().get().toString() + "\n";
                    variables_results.add(variable_result);
                } catch (Exception e) {
                    continue;
                }
            }
            if (node instanceof MethodCallExpr) {
                try {
                    // A call that resolves to a declaration other than a
                    // JavaParserMethodDeclaration fails the cast and is skipped.
                    ResolvedMethodDeclaration resolve = ((MethodCallExpr) node).resolve();
                    String method_result = "Method: " + ((MethodCallExpr) node).getName() +
                            "\nSignature: " + resolve.getQualifiedSignature() +
                            "\nDefinition range: " + ((JavaParserMethodDeclaration) resolve).getWrappedNode().getRange().toString() +
                            "\nDefinition code: " + ((JavaParserMethodDeclaration) resolve).getWrappedNode().toString() + "\n";
                    methods_results.add(method_result);
                } catch (Exception e) {
                    continue;
                }
            }
        }
        System.out.println("Definitions of variables:");
        for(String variable_result : variables_results) {
            System.out.println(variable_result);
        }
        System.out.println("\nDefinitions of methods:");
        for(String method_result : methods_results) {
            System.out.println(method_result);
        }
    }

    /**
     * The printed text comes from the parsed tree through the pretty printer, not the file's
     * original layout, and the file on disk is left unchanged.
     */
    private static void reformatFile(File file) throws FileNotFoundException {
        CompilationUnit cu = StaticJavaParser.parse(file);
        System.out.println(cu.toString());
    }

    /**
     * The names given here are the exact strings main and customEdit test with hasOption; only
     * path, startLine and endLine take a value.
     */
    private static Options getOptions() {
        Options options = new Options();
        options.addOption("path", true, "The path to the Java file");
        options.addOption("reformat", false, "Reformat the Java file");
        options.addOption("definitions", false, "Find definitions of given identifiers");
        options.addOption("usages", false, "Find usages of given identifiers");
        options.addOption("startLine", true, "The start line of the code block");
        options.addOption("endLine", true, "The end line of the code block");
        options.addOption("customEdit", false, "Custom option");

        // These three flags are read only inside customEdit, so without -customEdit they have no
        // effect.
        options.addOption("removeComments", false, "Remove comments from the Java file, must be used with customEdit option");
        options.addOption("removePackage", false, "Remove package declaration from the Java file, must be used with customEdit option");
        options.addOption("removeImports", false, "Remove import declarations from the Java file, must be used with customEdit option");
        return options;
    }
}
