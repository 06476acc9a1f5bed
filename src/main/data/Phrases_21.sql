-- Phrases_21.db: the French texts of the phrases (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- PhraseSpace: the phrase with its words set apart (the same text in languages written with spaces).
CREATE TABLE PhraseTranslations (PhraseID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, Phoneme TEXT,
    Transliteration TEXT, PhraseSpace TEXT, TranslationStressMarks TEXT);
INSERT INTO PhraseTranslations VALUES (1, 21, 'Bonjour !', 'bɔ̃ʒuʁ', '', 'Bonjour !', '');
INSERT INTO PhraseTranslations VALUES (2, 21, 'Comment ça va ?', 'kɔmɑ̃ sa va', '', 'Comment ça va ?', '');
INSERT INTO PhraseTranslations VALUES (3, 21, 'Je m''appelle Marie.', 'ʒə mapɛl maʁi', '', 'Je m''appelle Marie.', '');
INSERT INTO PhraseTranslations VALUES (4, 21, 'Enchanté.', 'ɑ̃ʃɑ̃te', '', 'Enchanté.', '');
INSERT INTO PhraseTranslations VALUES (5, 21, 'Au revoir !', 'o ʁəvwaʁ', '', 'Au revoir !', '');
INSERT INTO PhraseTranslations VALUES (6, 21, 'À demain !', 'a dəmɛ̃', '', 'À demain !', '');
INSERT INTO PhraseTranslations VALUES (7, 21, 'Un café, s''il vous plaît.', 'œ̃ kafe sil vu plɛ', '', 'Un café, s''il vous plaît.', '');
INSERT INTO PhraseTranslations VALUES (8, 21, 'Je voudrais de l''eau.', 'ʒə vudʁɛ də lo', '', 'Je voudrais de l''eau.', '');
INSERT INTO PhraseTranslations VALUES (9, 21, 'L''addition, s''il vous plaît.', 'ladisjɔ̃ sil vu plɛ', '', 'L''addition, s''il vous plaît.', '');
INSERT INTO PhraseTranslations VALUES (10, 21, 'C''est combien ?', 'sɛ kɔ̃bjɛ̃', '', 'C''est combien ?', '');
INSERT INTO PhraseTranslations VALUES (11, 21, 'Où sont les toilettes ?', 'u sɔ̃ le twalɛt', '', 'Où sont les toilettes ?', '');
INSERT INTO PhraseTranslations VALUES (12, 21, 'Avez-vous du pain ?', 'ave vu dy pɛ̃', '', 'Avez-vous du pain ?', '');
