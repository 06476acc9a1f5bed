-- Phrases_16.db: the English texts of the phrases (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- PhraseSpace: the phrase with its words set apart (the same text in languages written with spaces).
CREATE TABLE PhraseTranslations (PhraseID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, Phoneme TEXT,
    Transliteration TEXT, PhraseSpace TEXT, TranslationStressMarks TEXT);
INSERT INTO PhraseTranslations VALUES (1, 16, 'Hello!', '', '', 'Hello!', '');
INSERT INTO PhraseTranslations VALUES (2, 16, 'How are you?', '', '', 'How are you?', '');
INSERT INTO PhraseTranslations VALUES (3, 16, 'My name is Marie.', '', '', 'My name is Marie.', '');
INSERT INTO PhraseTranslations VALUES (4, 16, 'Nice to meet you.', '', '', 'Nice to meet you.', '');
INSERT INTO PhraseTranslations VALUES (5, 16, 'Goodbye!', '', '', 'Goodbye!', '');
INSERT INTO PhraseTranslations VALUES (6, 16, 'See you tomorrow!', '', '', 'See you tomorrow!', '');
INSERT INTO PhraseTranslations VALUES (7, 16, 'A coffee, please.', '', '', 'A coffee, please.', '');
INSERT INTO PhraseTranslations VALUES (8, 16, 'I would like some water.', '', '', 'I would like some water.', '');
INSERT INTO PhraseTranslations VALUES (9, 16, 'The bill, please.', '', '', 'The bill, please.', '');
INSERT INTO PhraseTranslations VALUES (10, 16, 'How much is it?', '', '', 'How much is it?', '');
INSERT INTO PhraseTranslations VALUES (11, 16, 'Where are the toilets?', '', '', 'Where are the toilets?', '');
INSERT INTO PhraseTranslations VALUES (12, 16, 'Do you have any bread?', '', '', 'Do you have any bread?', '');
