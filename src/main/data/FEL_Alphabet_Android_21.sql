-- FEL_Alphabet_Android_21.db: the French alphabet course (downloaded from the content server).
-- Media is a tree (ParentMediaID):
--   TypeID 2   a game of the alphabet lessons: game id = MediaID + 100, InfoN1 = rounds, InfoN2 = 1 enabled
--   TypeID 5   a section of the course: InfoN1 1 = letters, 2 = rules
--   TypeID 7   a topic (lesson) of a section: InfoS1 title; in the rules InfoN2 = its subtopic
--   TypeID 9   a letter (letters) or the sound taught (rules): InfoS1 text, InfoS2 the small letter ('' for none;
--              NULL on a rules sound: the dashboard shows its rules and words instead),
--              InfoS4 its transcription (InfoS5 when InfoS4 is empty), InfoS6 its type vowel|cons|vowelcons,
--              InfoN1 (letters) a WordID of Words_<language>.db whose word holds the letter (game 129)
--   TypeID 11  a spelling of a letter, or a rule: InfoS1 the spelling (a rule's sounding part carries the
--              marker "(sp)"), InfoS2 the sound
--   TypeID 14  a word: InfoS1 word, InfoS2 the word with its rule's letters in [brackets], InfoS3 pronunciation,
--              InfoN1 1 = main example,
--              InfoN4 = its WordID in Words_<language>.db (0: none)
--   TypeID 16  an exception to a rule (same columns as 14)
-- Sounds: l_<letter MediaID>.mp3, w_<letter MediaID>.mp3 (its example word), r_<rule, word or sound MediaID>.mp3
-- (the rules games say their words as r_); pictures w_<letter MediaID>.png;
-- letter strokes: svg/paths.json {"<letter MediaID>": {"c": [capital], "c1": [...], "s": [small], "s1": [...]}}.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
PRAGMA user_version = 3;

CREATE TABLE Media (MediaID INTEGER PRIMARY KEY, ParentMediaID INTEGER DEFAULT 0, LanguageID INTEGER, TypeID INTEGER,
    OrderID INTEGER DEFAULT 0, InfoS1 TEXT, InfoS2 TEXT, InfoS3 TEXT, InfoS4 TEXT, InfoS5 TEXT, InfoS6 TEXT,
    InfoN1 INTEGER DEFAULT 0, InfoN2 INTEGER DEFAULT 0, InfoN3 INTEGER DEFAULT 0, InfoN4 INTEGER DEFAULT 0);

-- games 101 (once), 102, 105, 106, 107, 108 and 121
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (1, 0, 21, 2, 1, 1, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (2, 0, 21, 2, 2, 5, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (5, 0, 21, 2, 3, 5, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (6, 0, 21, 2, 4, 5, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (7, 0, 21, 2, 5, 5, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (8, 0, 21, 2, 6, 5, 1);
INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoN1, InfoN2) VALUES (21, 0, 21, 2, 7, 5, 1);

-- the letters: the page's first topic (its letters open the letters lesson; the other topics, after the tutorial,
-- open rules lessons), one spelling and one word per letter; O, C, D, J and N are the letters that the rule's words
-- (jaune, chaud, auto) change into wrong choices (game 106). J has no word in Words_21 (InfoN1 0: no game 129).
INSERT INTO Media VALUES (1000, 0, 21, 5, 1, 'Lettres', NULL, NULL, NULL, NULL, NULL, 1, 0, 0, 0);
INSERT INTO Media VALUES (1100, 1000, 21, 7, 1, 'Lettres', NULL, NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1110, 1100, 21, 9, 1, 'A', 'a', NULL, 'a', 'a', 'vowel', 9, 0, 1, 0);
INSERT INTO Media VALUES (1111, 1110, 21, 11, 1, 'a', 'a', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1112, 1111, 21, 14, 1, 'table', 't[a]ble', 'tabl', NULL, NULL, NULL, 1, 0, 0, 9);
INSERT INTO Media VALUES (1120, 1100, 21, 9, 2, 'I', 'i', NULL, 'i', 'i', 'vowel', 11, 0, 1, 0);
INSERT INTO Media VALUES (1121, 1120, 21, 11, 1, 'i', 'i', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1122, 1121, 21, 14, 1, 'livre', 'l[i]vre', 'livʁ', NULL, NULL, NULL, 1, 0, 0, 11);
INSERT INTO Media VALUES (1210, 1100, 21, 9, 3, 'P', 'p', NULL, 'p', 'p', 'cons', 1, 0, 1, 0);
INSERT INTO Media VALUES (1211, 1210, 21, 11, 1, 'p', 'p', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1212, 1211, 21, 14, 1, 'pomme', '[p]omme', 'pɔm', NULL, NULL, NULL, 1, 0, 0, 1);
INSERT INTO Media VALUES (1220, 1100, 21, 9, 4, 'L', 'l', NULL, 'l', 'l', 'cons', 4, 0, 1, 0);
INSERT INTO Media VALUES (1221, 1220, 21, 11, 1, 'l', 'l', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1222, 1221, 21, 14, 1, 'lait', '[l]ait', 'lɛ', NULL, NULL, NULL, 1, 0, 0, 4);
INSERT INTO Media VALUES (1130, 1100, 21, 9, 5, 'O', 'o', NULL, 'o', 'o', 'vowel', 12, 0, 1, 0);
INSERT INTO Media VALUES (1131, 1130, 21, 11, 1, 'o', 'o', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1132, 1131, 21, 14, 1, 'porte', 'p[o]rte', 'pɔʁt', NULL, NULL, NULL, 1, 0, 0, 12);
INSERT INTO Media VALUES (1230, 1100, 21, 9, 6, 'C', 'c', NULL, 'k', 'k', 'cons', 7, 0, 1, 0);
INSERT INTO Media VALUES (1231, 1230, 21, 11, 1, 'c', 'c', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1232, 1231, 21, 14, 1, 'cuisine', '[c]uisine', 'kɥizin', NULL, NULL, NULL, 1, 0, 0, 7);
INSERT INTO Media VALUES (1240, 1100, 21, 9, 7, 'D', 'd', NULL, 'd', 'd', 'cons', 15, 0, 1, 0);
INSERT INTO Media VALUES (1241, 1240, 21, 11, 1, 'd', 'd', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1242, 1241, 21, 14, 1, 'salle de bain', 'salle [d]e bain', 'sal də bɛ̃', NULL, NULL, NULL, 1, 0, 0, 15);
INSERT INTO Media VALUES (1250, 1100, 21, 9, 8, 'J', 'j', NULL, 'ʒ', 'ʒ', 'cons', 0, 0, 1, 0);
INSERT INTO Media VALUES (1251, 1250, 21, 11, 1, 'j', 'j', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1252, 1251, 21, 14, 1, 'jaune', '[j]aune', 'ʒon', NULL, NULL, NULL, 1, 0, 0, 0);
INSERT INTO Media VALUES (1260, 1100, 21, 9, 9, 'N', 'n', NULL, 'n', 'n', 'cons', 13, 0, 1, 0);
INSERT INTO Media VALUES (1261, 1260, 21, 11, 1, 'n', 'n', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (1262, 1261, 21, 14, 1, 'banane', 'ba[n]ane', 'banan', NULL, NULL, NULL, 1, 0, 0, 13);

-- the rules: one lesson, one rule ("au" is said [o]) with three words and one exception
INSERT INTO Media VALUES (2000, 0, 21, 5, 2, 'Règles', NULL, NULL, NULL, NULL, NULL, 2, 0, 0, 0);
INSERT INTO Media VALUES (2100, 2000, 21, 7, 3, 'Le son [o]', NULL, NULL, NULL, NULL, NULL, 0, 2110, 1, 0);
INSERT INTO Media VALUES (2110, 2100, 21, 9, 1, 'au', NULL, NULL, 'o', 'o', 'vowel', 0, 0, 1, 0);
INSERT INTO Media VALUES (2111, 2110, 21, 11, 1, 'au(sp)', 'o', NULL, NULL, NULL, NULL, 0, 0, 1, 0);
INSERT INTO Media VALUES (2112, 2111, 21, 14, 1, 'jaune', 'j[au]ne', 'ʒon', NULL, NULL, NULL, 1, 0, 0, 0);
INSERT INTO Media VALUES (2113, 2111, 21, 14, 2, 'chaud', 'ch[au]d', 'ʃo', NULL, NULL, NULL, 0, 0, 0, 0);
INSERT INTO Media VALUES (2114, 2111, 21, 14, 3, 'auto', '[au]to', 'oto', NULL, NULL, NULL, 0, 0, 0, 0);
INSERT INTO Media VALUES (2115, 2111, 21, 16, 4, 'Paul', 'P[au]l', 'pɔl', NULL, NULL, NULL, 0, 0, 0, 0);

-- Info: the text in the UI language; InfoShort its short form. 56 / 55 are the vowel / consonant labels.
CREATE TABLE MediaTranslations (MediaID INTEGER, LanguageID INTEGER, Info TEXT, InfoShort TEXT);
INSERT INTO MediaTranslations VALUES (55, 16, 'Consonant', 'C');
INSERT INTO MediaTranslations VALUES (56, 16, 'Vowel', 'V');
INSERT INTO MediaTranslations VALUES (55, 21, 'Consonne', 'C');
INSERT INTO MediaTranslations VALUES (56, 21, 'Voyelle', 'V');
INSERT INTO MediaTranslations VALUES (1100, 16, 'Letters', 'Letters');
INSERT INTO MediaTranslations VALUES (2100, 16, 'The sound [o]', '[o]');
INSERT INTO MediaTranslations VALUES (2111, 16, 'The letters "au" are said [o], as in "jaune". Exception: "Paul".', 'au = [o]');
INSERT INTO MediaTranslations VALUES (1100, 21, 'Lettres', 'Lettres');
INSERT INTO MediaTranslations VALUES (2100, 21, 'Le son [o]', '[o]');
INSERT INTO MediaTranslations VALUES (2111, 21, 'Les lettres « au » se disent [o], comme dans « jaune ». Exception : « Paul ».', 'au = [o]');

-- The rule's words: Word as written, WordRep the word in HTML with the rule's letters coloured #00AFF0, simpol how
-- it is said: "accent,syllables,vowel,start,length" (accent s stressed / u unstressed, one digit each, e for none).
CREATE TABLE WordParameters (WordID INTEGER PRIMARY KEY, Word TEXT, WordRep TEXT, simpol TEXT);
INSERT INTO WordParameters VALUES (2112, 'jaune', 'j<font color=''#00AFF0''>au</font>ne', 's,1,e,1,2');
INSERT INTO WordParameters VALUES (2113, 'chaud', 'ch<font color=''#00AFF0''>au</font>d', 's,1,e,2,2');
INSERT INTO WordParameters VALUES (2114, 'auto', '<font color=''#00AFF0''>au</font>to', 'u,2,e,0,2');
INSERT INTO WordParameters VALUES (2115, 'Paul', 'P<font color=''#00AFF0''>au</font>l', 's,1,e,1,2');

-- The app deletes an alphabet file under 100 KB as a broken download; this table keeps the file above that size.
CREATE TABLE Filler (Bytes BLOB);
INSERT INTO Filler VALUES (zeroblob(110000));
