-- Courses.db: the language catalogue (copied from the assets at the first start, opened read-only).
-- Languages: 21 = French (the course), 16 = English (the native/UI language, and the code's fallback id),
-- 53 = Spanish (a second course that can be added: words and phrases, no alphabet).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE Languages (LanguageID INTEGER PRIMARY KEY, LanguageCodeAndroid TEXT, LanguageCodeIOS TEXT,
    ChallengeAlphabet TEXT, EndSigns TEXT, MiddleSigns TEXT, NoPhraseSpaces INTEGER DEFAULT 0,
    Similar INTEGER DEFAULT 0, UpCase TEXT);
-- ChallengeAlphabet: the daily challenge's keyboard, one row of keys between '@'.
-- UpCase: the letters offered in the letter grids. EndSigns / MiddleSigns: one sign per character.
-- NoPhraseSpaces 1: a language written without spaces (its phrases split on the spaces of PhraseSpace, and shown
-- joined without them); 0: a phrase splits on its signs, the space among the MiddleSigns, so into its words.
INSERT INTO Languages VALUES (16, 'en', 'en', 'qwertyuiop@asdfghjkl@zxcvbnm', '.?!', ',: ', 0, 0, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ');
INSERT INTO Languages VALUES (53, 'es', 'es', 'qwertyuiop@asdfghjklñ@zxcvbnm', '.?!¿¡', ',: ', 0, 0, 'ABCDEFGHIJKLMNÑOPQRSTUVWXYZÁÉÍÓÚ');
INSERT INTO Languages VALUES (21, 'fr', 'fr', 'azertyuiop@qsdfghjklm@wxcvbn', '.?!', ',: ', 0, 0, 'ABCDEFGHIJKLMNOPQRSTUVWXYZÉÈÊÀÇ');

-- AppID 1 alphabet, 2 words, 3 phrases, 4 the app itself.
-- DescriptorID 1 with AppID 1..3: the course has that part; ParamID1 / ParamID2 = highest level as target / as source.
-- DescriptorID 1 with AppID 4: a course that can be chosen; DescriptorID 2 with AppID 4: a UI language (order ParamID1).
-- DescriptorID 3 to 6, the course's options (the word cards read them with AppID 2): 3 the phoneme transcription
-- (Words_<course> Phoneme), 4 the transliteration and "just to speak" (Transliteration), 5 the stress marks
-- (TranslationStressMarks), 6 the articles (Prefix).
CREATE TABLE LanguageDescriptors (LanguageID INTEGER, AppID INTEGER, DescriptorID INTEGER, ParamID1 INTEGER, ParamID2 INTEGER);
INSERT INTO LanguageDescriptors VALUES (21, 1, 1, 1, 1);
INSERT INTO LanguageDescriptors VALUES (21, 2, 1, 2, 2);
INSERT INTO LanguageDescriptors VALUES (21, 3, 1, 1, 1);
INSERT INTO LanguageDescriptors VALUES (16, 2, 1, 2, 2);
INSERT INTO LanguageDescriptors VALUES (16, 3, 1, 1, 1);
INSERT INTO LanguageDescriptors VALUES (21, 4, 1, 1, 0);
INSERT INTO LanguageDescriptors VALUES (53, 2, 1, 1, 1);
INSERT INTO LanguageDescriptors VALUES (53, 3, 1, 1, 1);
INSERT INTO LanguageDescriptors VALUES (53, 4, 1, 2, 0);
INSERT INTO LanguageDescriptors VALUES (16, 4, 2, 1, 0);
INSERT INTO LanguageDescriptors VALUES (21, 4, 2, 2, 0);
INSERT INTO LanguageDescriptors VALUES (21, 2, 3, 0, 0);
INSERT INTO LanguageDescriptors VALUES (21, 2, 6, 0, 0);
INSERT INTO LanguageDescriptors VALUES (53, 2, 4, 0, 0);
INSERT INTO LanguageDescriptors VALUES (53, 2, 5, 0, 0);

CREATE TABLE LanguageTranslations (LanguageIDFrom INTEGER, LanguageIDTo INTEGER, LanguageTitle TEXT);
INSERT INTO LanguageTranslations VALUES (16, 16, 'English');
INSERT INTO LanguageTranslations VALUES (16, 21, 'Anglais');
INSERT INTO LanguageTranslations VALUES (21, 16, 'French');
INSERT INTO LanguageTranslations VALUES (21, 21, 'Français');
INSERT INTO LanguageTranslations VALUES (53, 16, 'Spanish');
INSERT INTO LanguageTranslations VALUES (53, 21, 'Espagnol');
INSERT INTO LanguageTranslations VALUES (53, 53, 'Español');

-- IPA: the phoneme list on word cards; IPA holds the symbols of one sound, separated by commas.
CREATE TABLE IPA (IPAID INTEGER PRIMARY KEY, IPA TEXT);
INSERT INTO IPA VALUES (1, 'a');
INSERT INTO IPA VALUES (2, 'e,ɛ');
INSERT INTO IPA VALUES (3, 'i');
INSERT INTO IPA VALUES (4, 'o,ɔ');
INSERT INTO IPA VALUES (5, 'u,y,ɥ');
INSERT INTO IPA VALUES (6, 'ɑ̃,ɛ̃');
INSERT INTO IPA VALUES (7, 'p,b');
INSERT INTO IPA VALUES (8, 't,d');
INSERT INTO IPA VALUES (9, 'k,g');
INSERT INTO IPA VALUES (10, 'f,v');
INSERT INTO IPA VALUES (11, 's,z');
INSERT INTO IPA VALUES (12, 'ʃ,ʒ');
INSERT INTO IPA VALUES (13, 'm,n');
INSERT INTO IPA VALUES (14, 'l');
INSERT INTO IPA VALUES (15, 'ʁ');
INSERT INTO IPA VALUES (16, 'w');
