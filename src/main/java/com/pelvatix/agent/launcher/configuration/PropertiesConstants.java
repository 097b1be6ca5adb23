package com.pelvatix.agent.launcher.configuration;

/**
 * Classe des constantes pour les fichiers de configurations
 * 
 */
public class PropertiesConstants {

  public static final String JAR_PATH = "jar.app.path";
  public static final String JAR_MAINCLASS = "jar.app.class";
  public static final String JAR_URL = "jar.update.url";

}
