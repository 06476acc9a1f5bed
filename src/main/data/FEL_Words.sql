-- FEL_Words.db: the words course (copied from the assets at the first start).
-- One level (1), two topics with three subtopics each, two words per subtopic: 12 words; level 2 adds 4 words
-- (downloaded as Level_2.zip), level 3 is listed only above the course's level limit (Courses.db ParamID).
-- A word's texts live in the per-language files Words_<language>.db (WordTranslations, keyed by WordID).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Levels of a course: Category.GroupID is the level group, LevelID the level (LevelsState uses the same pair).
CREATE TABLE Category (GroupID INTEGER, LevelID INTEGER, LanguageID INTEGER, LevelName TEXT, NewLevel INTEGER DEFAULT 0,
    NumberItems INTEGER, DefaultSelected INTEGER DEFAULT 0);
INSERT INTO Category VALUES (1, 1, 21, 'Beginner', 0, 12, 1);
INSERT INTO Category VALUES (1, 2, 21, 'Elementary', 1, 4, 0);
INSERT INTO Category VALUES (1, 3, 21, 'Intermediate', 1, 0, 0);
INSERT INTO Category VALUES (1, 1, 53, 'Beginner', 0, 12, 1);

CREATE TABLE Levels (LevelID INTEGER PRIMARY KEY, NumberWords INTEGER, NumberPhrases INTEGER);
INSERT INTO Levels VALUES (1, 12, 12);
INSERT INTO Levels VALUES (2, 4, 0);
CREATE TABLE LevelTranslations (LevelID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO LevelTranslations VALUES (1, 16, 'Beginner');
INSERT INTO LevelTranslations VALUES (1, 21, 'Débutant');
INSERT INTO LevelTranslations VALUES (2, 16, 'Elementary');
INSERT INTO LevelTranslations VALUES (2, 21, 'Élémentaire');
INSERT INTO LevelTranslations VALUES (3, 16, 'Intermediate');
INSERT INTO LevelTranslations VALUES (3, 21, 'Intermédiaire');
CREATE TABLE LevelGroupRelations (GroupID INTEGER, LevelID INTEGER, DefaultSelected INTEGER);
INSERT INTO LevelGroupRelations VALUES (1, 1, 1);
INSERT INTO LevelGroupRelations VALUES (1, 2, 0);
CREATE TABLE LevelGroupTranslations (GroupID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO LevelGroupTranslations VALUES (1, 16, 'Basics');
INSERT INTO LevelGroupTranslations VALUES (1, 21, 'Les bases');

CREATE TABLE Topics (TopicID INTEGER PRIMARY KEY, OrderID INTEGER, Adult INTEGER DEFAULT 0);
INSERT INTO Topics VALUES (1, 1, 0);
INSERT INTO Topics VALUES (2, 2, 0);
CREATE TABLE TopicTranslations (TopicID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO TopicTranslations VALUES (1, 16, 'Food and drink');
INSERT INTO TopicTranslations VALUES (1, 21, 'Manger et boire');
INSERT INTO TopicTranslations VALUES (2, 16, 'At home');
INSERT INTO TopicTranslations VALUES (2, 21, 'À la maison');

CREATE TABLE Subtopics (SubtopicID INTEGER PRIMARY KEY, OrderID INTEGER, Adult INTEGER DEFAULT 0);
INSERT INTO Subtopics VALUES (1, 1, 0);
INSERT INTO Subtopics VALUES (2, 2, 0);
INSERT INTO Subtopics VALUES (3, 3, 0);
INSERT INTO Subtopics VALUES (4, 4, 0);
INSERT INTO Subtopics VALUES (5, 5, 0);
INSERT INTO Subtopics VALUES (6, 6, 0);
CREATE TABLE SubtopicTranslations (SubtopicID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO SubtopicTranslations VALUES (1, 16, 'Fruit');
INSERT INTO SubtopicTranslations VALUES (1, 21, 'Les fruits');
INSERT INTO SubtopicTranslations VALUES (2, 16, 'Drinks');
INSERT INTO SubtopicTranslations VALUES (2, 21, 'Les boissons');
INSERT INTO SubtopicTranslations VALUES (3, 16, 'Meals');
INSERT INTO SubtopicTranslations VALUES (3, 21, 'Les repas');
INSERT INTO SubtopicTranslations VALUES (4, 16, 'Rooms');
INSERT INTO SubtopicTranslations VALUES (4, 21, 'Les pièces');
INSERT INTO SubtopicTranslations VALUES (5, 16, 'Furniture');
INSERT INTO SubtopicTranslations VALUES (5, 21, 'Les meubles');
INSERT INTO SubtopicTranslations VALUES (6, 16, 'Things');
INSERT INTO SubtopicTranslations VALUES (6, 21, 'Les objets');

-- A group is one (level, topic, subtopic); Groups / GroupRelations are rebuilt from the *Full tables
-- minus the groups and items excluded for the course and the native language.
CREATE TABLE GroupsFull (GroupID INTEGER PRIMARY KEY, LevelID INTEGER, TopicID INTEGER, SubtopicID INTEGER);
INSERT INTO GroupsFull VALUES (1, 1, 1, 1);
INSERT INTO GroupsFull VALUES (2, 1, 1, 2);
INSERT INTO GroupsFull VALUES (3, 1, 1, 3);
INSERT INTO GroupsFull VALUES (4, 1, 2, 4);
INSERT INTO GroupsFull VALUES (5, 1, 2, 5);
INSERT INTO GroupsFull VALUES (6, 1, 2, 6);
INSERT INTO GroupsFull VALUES (7, 2, 1, 1);
INSERT INTO GroupsFull VALUES (8, 2, 2, 4);
CREATE TABLE Groups (GroupID INTEGER PRIMARY KEY, LevelID INTEGER, TopicID INTEGER, SubtopicID INTEGER);
INSERT INTO Groups SELECT * FROM GroupsFull;

CREATE TABLE GroupRelationsFull (GroupRelationID INTEGER PRIMARY KEY, GroupID INTEGER, PresentationID INTEGER, OrderID INTEGER);
INSERT INTO GroupRelationsFull VALUES (1, 1, 1, 1);
INSERT INTO GroupRelationsFull VALUES (2, 1, 2, 2);
INSERT INTO GroupRelationsFull VALUES (3, 2, 3, 1);
INSERT INTO GroupRelationsFull VALUES (4, 2, 4, 2);
INSERT INTO GroupRelationsFull VALUES (5, 3, 5, 1);
INSERT INTO GroupRelationsFull VALUES (6, 3, 6, 2);
INSERT INTO GroupRelationsFull VALUES (7, 4, 7, 1);
INSERT INTO GroupRelationsFull VALUES (8, 4, 8, 2);
INSERT INTO GroupRelationsFull VALUES (9, 5, 9, 1);
INSERT INTO GroupRelationsFull VALUES (10, 5, 10, 2);
INSERT INTO GroupRelationsFull VALUES (11, 6, 11, 1);
INSERT INTO GroupRelationsFull VALUES (12, 6, 12, 2);
INSERT INTO GroupRelationsFull VALUES (13, 7, 13, 1);
INSERT INTO GroupRelationsFull VALUES (14, 7, 14, 2);
INSERT INTO GroupRelationsFull VALUES (15, 8, 15, 1);
INSERT INTO GroupRelationsFull VALUES (16, 8, 16, 2);
CREATE TABLE GroupRelations (GroupRelationID INTEGER PRIMARY KEY, GroupID INTEGER, PresentationID INTEGER, OrderID INTEGER);
INSERT INTO GroupRelations SELECT * FROM GroupRelationsFull;

CREATE TABLE ExcludeGroups (GroupID INTEGER, LanguageID INTEGER);
CREATE TABLE ExcludeID (ItemID INTEGER, LanguageID INTEGER);

-- A presentation shows one word: WordID and TranslationWordID both key WordTranslations;
-- AudioID names <AudioID>.mp3 in the course's sound folder, ImageID <ImageID>.png in the images folder.
CREATE TABLE Presentations (PresentationID INTEGER PRIMARY KEY, WordID INTEGER, TranslationWordID INTEGER,
    AudioID INTEGER, ImageID INTEGER, SearchVisible INTEGER DEFAULT 1);
INSERT INTO Presentations VALUES (1, 1, 1, 101, 101, 1);
INSERT INTO Presentations VALUES (2, 2, 2, 102, 102, 1);
INSERT INTO Presentations VALUES (3, 3, 3, 103, 103, 1);
INSERT INTO Presentations VALUES (4, 4, 4, 104, 104, 1);
INSERT INTO Presentations VALUES (5, 5, 5, 105, 105, 1);
INSERT INTO Presentations VALUES (6, 6, 6, 106, 106, 1);
INSERT INTO Presentations VALUES (7, 7, 7, 107, 107, 1);
INSERT INTO Presentations VALUES (8, 8, 8, 108, 108, 1);
INSERT INTO Presentations VALUES (9, 9, 9, 109, 109, 1);
INSERT INTO Presentations VALUES (10, 10, 10, 110, 110, 1);
INSERT INTO Presentations VALUES (11, 11, 11, 111, 111, 1);
INSERT INTO Presentations VALUES (12, 12, 12, 112, 112, 1);
INSERT INTO Presentations VALUES (13, 13, 13, 113, 113, 1);
INSERT INTO Presentations VALUES (14, 14, 14, 114, 114, 1);
INSERT INTO Presentations VALUES (15, 15, 15, 115, 115, 1);
INSERT INTO Presentations VALUES (16, 16, 16, 116, 116, 1);

CREATE TABLE Images (ImageID INTEGER PRIMARY KEY, Animation INTEGER DEFAULT 0);
INSERT INTO Images (ImageID) VALUES (101), (102), (103), (104), (105), (106), (107), (108), (109), (110), (111), (112), (113), (114), (115), (116);

CREATE TABLE Words (WordID INTEGER PRIMARY KEY, Adult INTEGER DEFAULT 0, meaning TEXT);
INSERT INTO Words VALUES (1, 0, 'a round fruit');
INSERT INTO Words VALUES (2, 0, 'a sweet fruit');
INSERT INTO Words VALUES (3, 0, 'what you drink from the tap');
INSERT INTO Words VALUES (4, 0, 'a white drink from cows');
INSERT INTO Words VALUES (5, 0, 'baked from flour');
INSERT INTO Words VALUES (6, 0, 'made from milk');
INSERT INTO Words VALUES (7, 0, 'where you cook');
INSERT INTO Words VALUES (8, 0, 'where you sleep');
INSERT INTO Words VALUES (9, 0, 'you eat at it');
INSERT INTO Words VALUES (10, 0, 'you sit on it');
INSERT INTO Words VALUES (11, 0, 'you read it');
INSERT INTO Words VALUES (12, 0, 'you open and close it');
INSERT INTO Words VALUES (13, 0, 'a yellow fruit');
INSERT INTO Words VALUES (14, 0, 'a small red fruit');
INSERT INTO Words VALUES (15, 0, 'where you wash');
INSERT INTO Words VALUES (16, 0, 'where you park the car');

-- The games of a lesson (OrderID 0 = not listed).
-- GameID is the game's number within the app: the code adds 200 (words) / 300 (phrases), e.g. 9 = 209.
CREATE TABLE Games (GameID INTEGER PRIMARY KEY, OrderID INTEGER);
INSERT INTO Games VALUES (1, 1);
INSERT INTO Games VALUES (14, 2);
INSERT INTO Games VALUES (8, 3);
INSERT INTO Games VALUES (9, 4);
INSERT INTO Games VALUES (12, 5);
INSERT INTO Games VALUES (13, 6);
INSERT INTO Games VALUES (2, 7);
INSERT INTO Games VALUES (18, 8);
INSERT INTO Games VALUES (17, 9);
INSERT INTO Games VALUES (19, 10);
INSERT INTO Games VALUES (16, 11);
CREATE TABLE GameTranslations (GameID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO GameTranslations VALUES (1, 16, 'Vocabulary');
INSERT INTO GameTranslations VALUES (1, 21, 'Vocabulaire');
INSERT INTO GameTranslations VALUES (14, 16, 'Choose the word');
INSERT INTO GameTranslations VALUES (14, 21, 'Choisis le mot');
INSERT INTO GameTranslations VALUES (8, 16, 'Listen and choose');
INSERT INTO GameTranslations VALUES (8, 21, 'Écoute et choisis');
INSERT INTO GameTranslations VALUES (9, 16, 'Match the pairs');
INSERT INTO GameTranslations VALUES (9, 21, 'Associe les paires');
INSERT INTO GameTranslations VALUES (12, 16, 'Choose the article');
INSERT INTO GameTranslations VALUES (12, 21, 'Choisis l''article');
INSERT INTO GameTranslations VALUES (13, 16, 'Find the picture');
INSERT INTO GameTranslations VALUES (13, 21, 'Trouve l''image');
INSERT INTO GameTranslations VALUES (2, 16, 'Write the word');
INSERT INTO GameTranslations VALUES (2, 21, 'Écris le mot');
INSERT INTO GameTranslations VALUES (18, 16, 'Spell the word');
INSERT INTO GameTranslations VALUES (18, 21, 'Épelle le mot');
INSERT INTO GameTranslations VALUES (17, 16, 'Listen and write');
INSERT INTO GameTranslations VALUES (17, 21, 'Écoute et écris');
INSERT INTO GameTranslations VALUES (19, 16, 'Article: true or false');
INSERT INTO GameTranslations VALUES (19, 21, 'L''article : vrai ou faux');
INSERT INTO GameTranslations VALUES (16, 16, 'All the games');
INSERT INTO GameTranslations VALUES (16, 21, 'Tous les jeux');

-- Grammar labels: part of speech 1 noun; gender 1 masculine, 2 feminine; number 1 singular (0 = none).
CREATE TABLE PosTranslations (PosID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO PosTranslations VALUES (1, 16, 'noun');
INSERT INTO PosTranslations VALUES (1, 21, 'nom');
CREATE TABLE GenderTranslations (GenderID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT, ShortTranslation TEXT);
INSERT INTO GenderTranslations VALUES (1, 16, 'masculine', 'm');
INSERT INTO GenderTranslations VALUES (2, 16, 'feminine', 'f');
INSERT INTO GenderTranslations VALUES (1, 21, 'masculin', 'm');
INSERT INTO GenderTranslations VALUES (2, 21, 'féminin', 'f');
CREATE TABLE NumberTranslations (NumberID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO NumberTranslations VALUES (1, 16, 'singular');
INSERT INTO NumberTranslations VALUES (1, 21, 'singulier');
