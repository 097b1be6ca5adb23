package com.pelvatix.agent.launcher;

import com.pelvatix.agent.launcher.configuration.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe principale de l'application Sert à lancer une application .jar
 * externe.
 * 
 * Le mode de lancement est : Lancé le programme dans la mémoire Récupération de
 * la méthode principale Lancement avec les paramètres transmis au lanceur
 * 
 * Fichier de paramètres : Chemin du .jar à lancer Classe à lancer
 * 
 * Il peut être utilisé dans le ficher launcher.properties :
 * 
 * jar.app.path : Chemin du .jar à lancer jar.app.class : Nom de la classe à
 * lancer jar.update.url : URL du .jar à télécharger pour faire une mise à jour
 * (optionnel)
 */
public class MainApp {

  private static Log log = LogFactory.getLog(MainApp.class);

  public static void main(String[] args) throws Exception {

    log.info("Début du chargement de l'application");

    if (Configuration
      .getInstance().isLoaded()) {

      // L'application a bien chargé son fichier de configuration
      if (StringUtils.isNotBlank(Configuration.getInstance().getJarPath())
        && StringUtils.isNotBlank(Configuration
          .getInstance().getJarMainClass())) {

        // On va chercher une mise à jour
        checkUpdates();

        File jar = new File(Configuration.getInstance().getJarPath());

        log.info(String.format("Chargement du jar '%s'", Configuration
          .getInstance().getJarPath()));

        @SuppressWarnings("resource")
        URLClassLoader classLoader = new URLClassLoader(
          new URL[] { jar.toURI().toURL() });

        Class<?> clazz = classLoader.loadClass(Configuration.getInstance()
          .getJarMainClass());

        // Introspection
        Method meth = clazz.getMethod("main", (new String[] {}).getClass());

        // Appel de la méthode
        meth.invoke(null, (Object) args);

        if (clazz == Object.class) {
          classLoader.close();
        }
      }
    } else {
      log.error("Impossible de charger le fichier de configuration");
      JOptionPane
        .showMessageDialog(
          null,
          "L'application ne peut se lancer. Une erreur est survenue lors du chargement du fichier de configuration.",
          "Erreur lors du chargement de l'application",
          JOptionPane.ERROR_MESSAGE);
    }

    log.info("Fin du chargement de l'application");
  }

  /**
   * Vérification de mise à jour disponible
   */
  private static void checkUpdates() {
    if (StringUtils.isBlank(Configuration.getInstance().getJarUpdateUrl())) {
      return;
    }

    log.info("Vérification des mises à jour");
    File jar;

    try {
      jar = new File(Configuration.getInstance().getJarPath());

      URL url = new URL(Configuration.getInstance().getJarUpdateUrl());
      URLConnection connection = url.openConnection();

      Long remoteLastModified = connection.getLastModified();

      if (!jar.exists() || remoteLastModified > jar.lastModified()) {
        log.info("Le fichier doit être mis à jour");

        String output = String.format("%s.update", Configuration.getInstance()
          .getJarPath());
        File outputFile = new File(output);

        try (InputStream inputStream = connection.getInputStream();
          FileOutputStream outputStream = new FileOutputStream(output)) {

          log.info(String.format("Début du téléchargement de '%s' vers '%s'",
            url, output));

          int bytesRead = -1;
          byte[] buffer = new byte[8192];
          while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
          }
        }

        log.info("Fin du téléchargement");

        Files.copy(outputFile.toPath(), jar.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
        log.info(String.format("Copie de '%s' vers '%s'", outputFile.toPath(),
          jar.toPath()));

        Files.delete(outputFile.toPath());
        log.info(String.format("Suppression du fichier temporaire '%s'",
          outputFile.toPath()));

        log.info("Le fichier a été mis à jour");
      } else {
        log.info("Le fichier est à jour");
      }
    } catch (MalformedURLException e) {
      log.error("URL malformée", e);
    } catch (IOException e) {
      log.error("Erreur d'entrée/sortie", e);
    }
  }
}
