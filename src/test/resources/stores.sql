-- Test stores: JEN and AGO are active supermarkets; OLD is closed, IPR another barrier, TRE another society.
INSERT INTO FIDPUBLIC.NEGOZI (COD_NEG, SOCIETA, SIGLA, NOME_NEG, VALUTA, N_TERMINALI, BARRIERA, STATO, NUMERO_NEG, FILIALE, RESI, INVENTARIO, RIORDINO, RICO, GIORNALI, N_TERMINALI_MOBILE) VALUES
 (1, '1', 'JEN', 'Jenner', 'E', 4, 'VS', '1', 101, 'M', 0, 0, 0, 0, 0, 0),
 (2, '2', 'AGO', 'Masnago', 'E', 4, 'VS', '1', 102, 'V', 0, 0, 0, 0, 0, 0),
 (3, '1', 'OLD', 'Chiuso', 'E', 4, 'VS', '0', 103, 'M', 0, 0, 0, 0, 0, 0),
 (4, '1', 'IPR', 'Iper', 'E', 4, 'IP', '1', 104, 'M', 0, 0, 0, 0, 0, 0),
 (5, '3', 'TRE', 'Terza', 'E', 4, 'VS', '1', 105, 'M', 0, 0, 0, 0, 0, 0);
INSERT INTO FIDPUBLIC.HOST_NEGOZI (SIGLA, HOST, DATA_FINE) VALUES
 ('JEN', '127.0.0.1', NULL), ('JEN', 'localhost', NULL), ('AGO', '127.0.0.1', NULL),
 ('AGO', 'expired.invalid', TIMESTAMP('2000-01-01 00:00:00')), ('AGO', 'unknown.invalid', NULL);
INSERT INTO FIDPUBLIC.CODICI (DOMINIO, CODICE, DATE_FROM, DATE_TO, VALORE) VALUES
 ('FILIALE', 'M', DATE('2000-01-01'), NULL, 'MILANO'),
 ('FILIALE', 'V', DATE('2000-01-01'), DATE('2001-01-01'), 'VARESE');
