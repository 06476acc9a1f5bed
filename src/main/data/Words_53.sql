-- Words_53.db: the Spanish texts of the words (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Columns: PosID 1 noun; GenderID 1 masculine, 2 feminine, 0 none; NumberID 1 singular, 0 none;
-- Prefix: the article written before the word; Transliteration: how it is said, in English spelling (the course's
-- transliteration and "just to speak"); TranslationStressMarks: the word with its stressed vowel in brackets.
CREATE TABLE WordTranslations (WordID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, PosID INTEGER, GenderID INTEGER,
    NumberID INTEGER, Phoneme TEXT, Prefix TEXT, Suffix TEXT, Transliteration TEXT, TranslationStressMarks TEXT);
INSERT INTO WordTranslations VALUES (1, 53, 'manzana', 1, 2, 1, 'manˈθana', 'la ', '', 'mahn-THAH-nah', 'manz(a)na');
INSERT INTO WordTranslations VALUES (2, 53, 'pera', 1, 2, 1, 'ˈpeɾa', 'la ', '', 'PEH-rah', 'p(e)ra');
INSERT INTO WordTranslations VALUES (3, 53, 'agua', 1, 2, 1, 'ˈaɣwa', 'el ', '', 'AH-gwah', '(a)gua');
INSERT INTO WordTranslations VALUES (4, 53, 'leche', 1, 2, 1, 'ˈletʃe', 'la ', '', 'LEH-cheh', 'l(e)che');
INSERT INTO WordTranslations VALUES (5, 53, 'pan', 1, 1, 1, 'pan', 'el ', '', 'pahn', 'p(a)n');
INSERT INTO WordTranslations VALUES (6, 53, 'queso', 1, 1, 1, 'ˈkeso', 'el ', '', 'KEH-soh', 'qu(e)so');
INSERT INTO WordTranslations VALUES (7, 53, 'cocina', 1, 2, 1, 'koˈθina', 'la ', '', 'koh-THEE-nah', 'coc(i)na');
INSERT INTO WordTranslations VALUES (8, 53, 'dormitorio', 1, 1, 1, 'doɾmiˈtoɾjo', 'el ', '', 'dohr-mee-TOH-ryoh', 'dormit(o)rio');
INSERT INTO WordTranslations VALUES (9, 53, 'mesa', 1, 2, 1, 'ˈmesa', 'la ', '', 'MEH-sah', 'm(e)sa');
INSERT INTO WordTranslations VALUES (10, 53, 'silla', 1, 2, 1, 'ˈsiʎa', 'la ', '', 'SEE-yah', 's(i)lla');
INSERT INTO WordTranslations VALUES (11, 53, 'libro', 1, 1, 1, 'ˈliβɾo', 'el ', '', 'LEE-broh', 'l(i)bro');
INSERT INTO WordTranslations VALUES (12, 53, 'puerta', 1, 2, 1, 'ˈpweɾta', 'la ', '', 'PWEHR-tah', 'pu(e)rta');
