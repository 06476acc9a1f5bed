-- Words_53.db: the Spanish texts of the words (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Columns: PosID 1 noun; GenderID 1 masculine, 2 feminine, 0 none; NumberID 1 singular, 0 none;
-- Prefix: the article written before the word.
CREATE TABLE WordTranslations (WordID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, PosID INTEGER, GenderID INTEGER,
    NumberID INTEGER, Phoneme TEXT, Prefix TEXT, Suffix TEXT, Transliteration TEXT, TranslationStressMarks TEXT);
INSERT INTO WordTranslations VALUES (1, 53, 'manzana', 1, 2, 1, 'manˈθana', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (2, 53, 'pera', 1, 2, 1, 'ˈpeɾa', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (3, 53, 'agua', 1, 2, 1, 'ˈaɣwa', 'el ', '', '', '');
INSERT INTO WordTranslations VALUES (4, 53, 'leche', 1, 2, 1, 'ˈletʃe', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (5, 53, 'pan', 1, 1, 1, 'pan', 'el ', '', '', '');
INSERT INTO WordTranslations VALUES (6, 53, 'queso', 1, 1, 1, 'ˈkeso', 'el ', '', '', '');
INSERT INTO WordTranslations VALUES (7, 53, 'cocina', 1, 2, 1, 'koˈθina', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (8, 53, 'dormitorio', 1, 1, 1, 'doɾmiˈtoɾjo', 'el ', '', '', '');
INSERT INTO WordTranslations VALUES (9, 53, 'mesa', 1, 2, 1, 'ˈmesa', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (10, 53, 'silla', 1, 2, 1, 'ˈsiʎa', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (11, 53, 'libro', 1, 1, 1, 'ˈliβɾo', 'el ', '', '', '');
INSERT INTO WordTranslations VALUES (12, 53, 'puerta', 1, 2, 1, 'ˈpweɾta', 'la ', '', '', '');
