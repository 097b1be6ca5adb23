/**
 * Stand-in de l'application externe que le lanceur démarre : elle affiche les
 * paramètres reçus. Ce n'est pas l'application réelle.
 */
public class StandInApp {

  public static void main(String[] args) {
    System.out.println("StandInApp lancée avec : " + String.join(" ", args));
  }
}
