-- Données de départ : l'autorisation SECURITY_ADMIN et l'administrateur A00001 qui la détient.
-- Chaque insertion n'a lieu que si la ligne manque : un redémarrage n'ajoute rien.
INSERT INTO hab_authorities (authority)
	SELECT 'SECURITY_ADMIN' WHERE NOT EXISTS (SELECT 1 FROM hab_authorities WHERE authority = 'SECURITY_ADMIN');
INSERT INTO hab_users (username, firstName, lastName, email, ldapName, enabled)
	SELECT 'A00001', 'Alain', 'Admin', 'alain.admin@fenmerex.fr', 'uid=A00001,ou=people,dc=fenmerex,dc=fr', TRUE
	WHERE NOT EXISTS (SELECT 1 FROM hab_users WHERE username = 'A00001');
INSERT INTO hab_user_authorities (user_id, authority_id)
	SELECT u.id, a.id FROM hab_users u, hab_authorities a
	WHERE u.username = 'A00001' AND a.authority = 'SECURITY_ADMIN'
	AND NOT EXISTS (SELECT 1 FROM hab_user_authorities ua WHERE ua.user_id = u.id AND ua.authority_id = a.id);
