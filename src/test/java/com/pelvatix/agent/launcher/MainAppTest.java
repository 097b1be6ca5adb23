/*
 * Tests MainApp end to end by building jars and a launcher.properties in a per-test temporary
 * folder, then starting MainApp in a separate JVM whose working directory is that folder, with the
 * arguments "un deux". Each test calls jar, then properties, then run. run checks the exit code
 * and returns the process output, which the test searches for log lines. The update test uses file
 * modification times to decide whether remote.jar should replace app.jar.
 */
package com.pelvatix.agent.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lance MainApp dans un processus java séparé, comme un utilisateur, dans un
 * dossier temporaire contenant launcher.properties et le jar à lancer.
 */
public class MainAppTest {

  /** Application lancée : affiche les paramètres reçus */
  public static class App {
    /**
     * Joins the arguments with spaces, so a launch with "un deux" prints "App lancée : un deux",
     * the text the tests look for.
     */
    public static void main(String[] args) {
      System.out.println("App lancée : " + String.join(" ", args));
    }
  }

  /**
   * app.jar is a relative path, resolved against the child process's working directory that run
   * sets to the temporary folder.
   */
  private static final String CONFIG = "jar.app.path=app.jar\njar.app.class="
    + App.class.getName();

  /**
   * JUnit creates a new folder for each test and deletes it afterwards, so jars and properties
   * never leak between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void launchesTheConfiguredMainWithTheArguments() throws Exception {
    jar("app.jar", true);
    properties(CONFIG);
    String out = run(0);
    assertTrue(out, out.contains("App lancée : un deux"));
    assertTrue(out, out.contains("Fin du chargement"));
  }

  @Test
  public void updatesAnOlderJarBeforeLaunchingIt() throws Exception {
    // This jar holds only vide.txt, and is then back-dated far into the past so that the freshly
    // written remote.jar counts as newer.
    File local = jar("app.jar", false);
    File remote = jar("remote.jar", true);
    local.setLastModified(1000000L);
    // toURI yields a file: URL, so the update runs without any network.
    properties(CONFIG + "\njar.update.url=" + remote.toURI());
    String out = run(0);
    assertTrue(out, out.contains("App lancée : un deux"));
    assertArrayEquals(Files.readAllBytes(remote.toPath()),
      Files.readAllBytes(local.toPath()));
    // The launcher must not leave its intermediate .update file behind.
    assertFalse(new File(folder.getRoot(), "app.jar.update").exists());

    // Le jar distant est plus ancien : le jar local reste tel quel
    jar("remote.jar", false).setLastModified(1000000L);
    // remote.jar was just rewritten without App and back-dated, so this run must leave app.jar
    // byte-for-byte unchanged.
    byte[] before = Files.readAllBytes(local.toPath());
    out = run(0);
    assertTrue(out, out.contains("Le fichier est à jour"));
    assertTrue(out, out.contains("App lancée : un deux"));
    assertArrayEquals(before, Files.readAllBytes(local.toPath()));

    // URL malformée : le jar existant est lancé
    properties(CONFIG + "\njar.update.url=pas-une-url");
    out = run(0);
    assertTrue(out, out.contains("URL malformée"));
    assertTrue(out, out.contains("App lancée : un deux"));
  }

  @Test
  public void launchesNothingWithoutAUsableConfiguration() throws Exception {
    jar("app.jar", true);
    // Sans affichage, la boîte de dialogue lève HeadlessException : code 1
    String out = run(1);
    assertTrue(out, out.contains("Impossible de charger le fichier de configuration"));
    assertFalse(out, out.contains("App lancée"));

    // An empty jar path still lets loading finish with exit 0, but nothing is launched.
    properties("jar.app.path=\njar.app.class=" + App.class.getName());
    out = run(0);
    assertTrue(out, out.contains("Fin du chargement"));
    assertFalse(out, out.contains("App lancée"));
  }

  private File jar(String name, boolean withApp) throws Exception {
    File file = new File(folder.getRoot(), name);
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
      // The entry is the class's binary name as a path, for example
      // com/pelvatix/agent/launcher/MainAppTest$App.class.
      String entry = withApp ? App.class.getName().replace('.', '/') + ".class" : "vide.txt";
      jar.putNextEntry(new JarEntry(entry));
      if (withApp) {
        try (InputStream in = App.class.getResourceAsStream("/" + entry)) {
          in.transferTo(jar);
        }
      }
    }
    return file;
  }

  private void properties(String content) throws Exception {
    Files.write(new File(folder.getRoot(), "launcher.properties").toPath(),
      content.getBytes(StandardCharsets.UTF_8));
  }

  /** Lance MainApp sans test-classes : App ne doit venir que du jar lancé */
  private String run(int expectedExit) throws Exception {
    String classpath = StringUtils.join(new String[] { location(MainApp.class),
      location(StringUtils.class), location(LogFactory.class) }, File.pathSeparator);
    // The JVM comes from the running java.home. Merging stderr into stdout captures the log lines
    // too.
    Process process = new ProcessBuilder(
      new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-cp", classpath,
      MainApp.class.getName(), "un", "deux").directory(folder.getRoot()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot block on a full pipe.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, expectedExit, process.waitFor());
    return out;
  }

  private static String location(Class<?> clazz) throws Exception {
    // This is the class's code source, either a directory or a jar. Going through toURI decodes
    // escaped characters such as spaces.
    return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }
}
