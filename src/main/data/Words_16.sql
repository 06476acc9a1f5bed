-- Words_16.db: the English texts of the words (downloaded from the content server).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Columns: PosID 1 noun; GenderID 1 masculine, 2 feminine, 0 none; NumberID 1 singular, 0 none;
-- Prefix: the article written before the word.
CREATE TABLE WordTranslations (WordID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, PosID INTEGER, GenderID INTEGER,
    NumberID INTEGER, Phoneme TEXT, Prefix TEXT, Suffix TEXT, Transliteration TEXT, TranslationStressMarks TEXT);
INSERT INTO WordTranslations VALUES (1, 16, 'apple', 1, 0, 1, 'ˈæpəl', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (2, 16, 'pear', 1, 0, 1, 'peə', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (3, 16, 'water', 1, 0, 1, 'ˈwɔːtə', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (4, 16, 'milk', 1, 0, 1, 'mɪlk', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (5, 16, 'bread', 1, 0, 1, 'bred', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (6, 16, 'cheese', 1, 0, 1, 'tʃiːz', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (7, 16, 'kitchen', 1, 0, 1, 'ˈkɪtʃɪn', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (8, 16, 'bedroom', 1, 0, 1, 'ˈbedruːm', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (9, 16, 'table', 1, 0, 1, 'ˈteɪbəl', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (10, 16, 'chair', 1, 0, 1, 'tʃeə', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (11, 16, 'book', 1, 0, 1, 'bʊk', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (12, 16, 'door', 1, 0, 1, 'dɔː', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (13, 16, 'banana', 1, 0, 1, 'bəˈnɑːnə', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (14, 16, 'strawberry', 1, 0, 1, 'ˈstrɔːbəri', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (15, 16, 'bathroom', 1, 0, 1, 'ˈbɑːθruːm', 'the ', '', '', '');
INSERT INTO WordTranslations VALUES (16, 16, 'garage', 1, 0, 1, 'ˈɡærɑːʒ', 'the ', '', '', '');
