package fr.fenmerex.habilitations.ui;

/**
 * mask is package-private and has no accessors.
 */
public class PermissionDTO {

   /** The internal mask. */
   int mask;

}
