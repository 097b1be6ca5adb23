/*
 * Reads launcher.properties into a single lazily created instance that exposes the jar path, main
 * class and update URL found there. getInstance creates the instance, whose constructor already
 * loads the file, and reloads whenever the last load failed, so callers should check isLoaded
 * before trusting the getters.
 */
package com.pelvatix.agent.launcher.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe de représentation de la configuration de l'application Ficharger
 * 
 */
public class Configuration {

  private Log log = LogFactory.getLog(Configuration.class);

  private static Configuration instance;

  private boolean loaded;

  private String jarPath;
  private String jarMainClass;
  private String jarUpdateUrl;

  private static String FILENAME = "launcher.properties";

  /**
   * Récupération de l'instance de Configuration
   * 
   * @return la Configuration
   */
  public static Configuration getInstance() {

    if (instance == null) {
      instance = new Configuration();
    }

    // A failed load leaves loaded false, so each later call retries reading the file until one
    // succeeds.
    if (!instance.isLoaded()) {
      instance.load();
    }

    return instance;
  }

  /**
   * Constructeur par défaut
   */
  private Configuration() {

    this.load();
  }

  /**
   * @return Si le fichier de configuration a été chargé
   */
  public boolean isLoaded() {

    return this.loaded;
  }

  /**
   * @return Chemin du .jar à lancer
   */
  public String getJarPath() {

    return jarPath;
  }

  /**
   * @return Nom de la classe à lancer
   */
  public String getJarMainClass() {

    return jarMainClass;
  }

  /**
   * @return Adresse de mise à jour
   */
  public String getJarUpdateUrl() {

    return jarUpdateUrl;
  }

  /**
   * Lancement du chargement du fichier de configuration
   */
  public void load() {

    // Cleared first so that any exception thrown below leaves the instance marked as not loaded.
    this.loaded = false;

    try {

      File file = new File(FILENAME);

      // A copy in the working directory wins; otherwise the file is looked up on the system
      // classpath, and if it is absent there the null resource makes toURI throw, which the last
      // catch logs.
      if (!file.exists()) {
        file = Paths.get(ClassLoader.getSystemResource(FILENAME).toURI())
            .toFile();
      }

      if (file.exists()) {

        Properties properties = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fileInputStream,
                "UTF8")) {
          // Read through a UTF-8 reader rather than the ISO 8859-1 that Properties.load assumes
          // for a raw stream.
          properties.load(reader);
        }

        // A missing key gives null, which the launcher's blank checks treat as not configured.
        this.jarPath = properties.getProperty(PropertiesConstants.JAR_PATH);
        this.jarMainClass = properties
            .getProperty(PropertiesConstants.JAR_MAINCLASS);
        this.jarUpdateUrl = properties.getProperty(PropertiesConstants.JAR_URL);

        log.debug("Le fichier a été chargé correctement");

        this.loaded = true;
      }

    } catch (FileNotFoundException e) {
      log.error(
          "Une erreur est survenue lors du chargement du fichier de configuration (FileNotFoundException)",
          e);
    } catch (IOException e) {
      log.error(
          "Une erreur est survenue lors du chargement du fichier de configuration (IOException)",
          e);
    } catch (Exception e) {
      log.error(
          "Une erreur est survenue lors du chargement du fichier de configuration",
          e);
    }
  }

}
