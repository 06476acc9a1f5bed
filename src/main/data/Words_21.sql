-- Words_21.db: the French texts of the words (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Columns: PosID 1 noun; GenderID 1 masculine, 2 feminine, 0 none; NumberID 1 singular, 0 none;
-- Prefix: the article written before the word.
CREATE TABLE WordTranslations (WordID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, PosID INTEGER, GenderID INTEGER,
    NumberID INTEGER, Phoneme TEXT, Prefix TEXT, Suffix TEXT, Transliteration TEXT, TranslationStressMarks TEXT);
INSERT INTO WordTranslations VALUES (1, 21, 'pomme', 1, 2, 1, 'pɔm', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (2, 21, 'poire', 1, 2, 1, 'pwaʁ', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (3, 21, 'eau', 1, 2, 1, 'o', 'l''', '', '', '');
INSERT INTO WordTranslations VALUES (4, 21, 'lait', 1, 1, 1, 'lɛ', 'le ', '', '', '');
INSERT INTO WordTranslations VALUES (5, 21, 'pain', 1, 1, 1, 'pɛ̃', 'le ', '', '', '');
INSERT INTO WordTranslations VALUES (6, 21, 'fromage', 1, 1, 1, 'fʁɔmaʒ', 'le ', '', '', '');
INSERT INTO WordTranslations VALUES (7, 21, 'cuisine', 1, 2, 1, 'kɥizin', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (8, 21, 'chambre', 1, 2, 1, 'ʃɑ̃bʁ', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (9, 21, 'table', 1, 2, 1, 'tabl', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (10, 21, 'chaise', 1, 2, 1, 'ʃɛz', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (11, 21, 'livre', 1, 1, 1, 'livʁ', 'le ', '', '', '');
INSERT INTO WordTranslations VALUES (12, 21, 'porte', 1, 2, 1, 'pɔʁt', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (13, 21, 'banane', 1, 2, 1, 'banan', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (14, 21, 'fraise', 1, 2, 1, 'fʁɛz', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (15, 21, 'salle de bain', 1, 2, 1, 'sal də bɛ̃', 'la ', '', '', '');
INSERT INTO WordTranslations VALUES (16, 21, 'garage', 1, 1, 1, 'ɡaʁaʒ', 'le ', '', '', '');
