/*
 * Plain carrier of the signed-in person's badge, first name and last name, with getters, setters
 * and no logic. Each field is null until it is set.
 */
package fr.fenmerex.habilitations.ui;

/**
 * Informations de l'utilisateur connecté : badge, prénom et nom.
 */
public class CurrentUserUI {

    private String username;
    private String firstName;
    private String lastName;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
