-- Phrases_53.db: the Spanish texts of the phrases (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- PhraseSpace: the phrase with its words set apart (the same text in languages written with spaces).
CREATE TABLE PhraseTranslations (PhraseID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, Phoneme TEXT,
    Transliteration TEXT, PhraseSpace TEXT, TranslationStressMarks TEXT);
INSERT INTO PhraseTranslations VALUES (1, 53, '¡Hola!', '', '', '¡Hola!', '');
INSERT INTO PhraseTranslations VALUES (2, 53, '¿Cómo estás?', '', '', '¿Cómo estás?', '');
INSERT INTO PhraseTranslations VALUES (3, 53, 'Me llamo Marie.', '', '', 'Me llamo Marie.', '');
INSERT INTO PhraseTranslations VALUES (4, 53, 'Encantado.', '', '', 'Encantado.', '');
INSERT INTO PhraseTranslations VALUES (5, 53, '¡Adiós!', '', '', '¡Adiós!', '');
INSERT INTO PhraseTranslations VALUES (6, 53, '¡Hasta mañana!', '', '', '¡Hasta mañana!', '');
INSERT INTO PhraseTranslations VALUES (7, 53, 'Un café, por favor.', '', '', 'Un café, por favor.', '');
INSERT INTO PhraseTranslations VALUES (8, 53, 'Quiero un poco de agua.', '', '', 'Quiero un poco de agua.', '');
INSERT INTO PhraseTranslations VALUES (9, 53, 'La cuenta, por favor.', '', '', 'La cuenta, por favor.', '');
INSERT INTO PhraseTranslations VALUES (10, 53, '¿Cuánto cuesta?', '', '', '¿Cuánto cuesta?', '');
INSERT INTO PhraseTranslations VALUES (11, 53, '¿Dónde están los servicios?', '', '', '¿Dónde están los servicios?', '');
INSERT INTO PhraseTranslations VALUES (12, 53, '¿Tiene pan?', '', '', '¿Tiene pan?', '');
