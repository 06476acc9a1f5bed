-- FEL_Phrases.db: the phrases course (copied from the assets at the first start).
-- One level (1), two topics with three subtopics each, two phrases per subtopic: 12 phrases.
-- A phrase's texts live in the per-language files Phrases_<language>.db (PhraseTranslations, keyed by PhraseID).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
-- Levels of a course: Category.GroupID is the level group, LevelID the level (LevelsState uses the same pair).
CREATE TABLE Category (GroupID INTEGER, LevelID INTEGER, LanguageID INTEGER, LevelName TEXT, NewLevel INTEGER DEFAULT 0,
    NumberItems INTEGER, DefaultSelected INTEGER DEFAULT 0);
INSERT INTO Category VALUES (1, 1, 21, 'Beginner', 0, 12, 1);
INSERT INTO Category VALUES (1, 1, 53, 'Beginner', 0, 12, 1);

CREATE TABLE Levels (LevelID INTEGER PRIMARY KEY, NumberWords INTEGER, NumberPhrases INTEGER);
INSERT INTO Levels VALUES (1, 12, 12);
CREATE TABLE LevelTranslations (LevelID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO LevelTranslations VALUES (1, 16, 'Beginner');
INSERT INTO LevelTranslations VALUES (1, 21, 'Débutant');
CREATE TABLE LevelGroupRelations (GroupID INTEGER, LevelID INTEGER, DefaultSelected INTEGER);
INSERT INTO LevelGroupRelations VALUES (1, 1, 1);
CREATE TABLE LevelGroupTranslations (GroupID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO LevelGroupTranslations VALUES (1, 16, 'Basics');
INSERT INTO LevelGroupTranslations VALUES (1, 21, 'Les bases');

CREATE TABLE Topics (TopicID INTEGER PRIMARY KEY, OrderID INTEGER, Adult INTEGER DEFAULT 0);
INSERT INTO Topics VALUES (1, 1, 0);
INSERT INTO Topics VALUES (2, 2, 0);
CREATE TABLE TopicTranslations (TopicID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO TopicTranslations VALUES (1, 16, 'Meeting people');
INSERT INTO TopicTranslations VALUES (1, 21, 'Les rencontres');
INSERT INTO TopicTranslations VALUES (2, 16, 'At the café');
INSERT INTO TopicTranslations VALUES (2, 21, 'Au café');

CREATE TABLE Subtopics (SubtopicID INTEGER PRIMARY KEY, OrderID INTEGER, Adult INTEGER DEFAULT 0);
INSERT INTO Subtopics VALUES (1, 1, 0);
INSERT INTO Subtopics VALUES (2, 2, 0);
INSERT INTO Subtopics VALUES (3, 3, 0);
INSERT INTO Subtopics VALUES (4, 4, 0);
INSERT INTO Subtopics VALUES (5, 5, 0);
INSERT INTO Subtopics VALUES (6, 6, 0);
CREATE TABLE SubtopicTranslations (SubtopicID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO SubtopicTranslations VALUES (1, 16, 'Greetings');
INSERT INTO SubtopicTranslations VALUES (1, 21, 'Saluer');
INSERT INTO SubtopicTranslations VALUES (2, 16, 'Introductions');
INSERT INTO SubtopicTranslations VALUES (2, 21, 'Se présenter');
INSERT INTO SubtopicTranslations VALUES (3, 16, 'Goodbyes');
INSERT INTO SubtopicTranslations VALUES (3, 21, 'Dire au revoir');
INSERT INTO SubtopicTranslations VALUES (4, 16, 'Ordering');
INSERT INTO SubtopicTranslations VALUES (4, 21, 'Commander');
INSERT INTO SubtopicTranslations VALUES (5, 16, 'Paying');
INSERT INTO SubtopicTranslations VALUES (5, 21, 'Payer');
INSERT INTO SubtopicTranslations VALUES (6, 16, 'Questions');
INSERT INTO SubtopicTranslations VALUES (6, 21, 'Demander');

-- A group is one (level, topic, subtopic); Groups / GroupRelations are rebuilt from the *Full tables
-- minus the groups and items excluded for the course and the native language.
CREATE TABLE GroupsFull (GroupID INTEGER PRIMARY KEY, LevelID INTEGER, TopicID INTEGER, SubtopicID INTEGER);
INSERT INTO GroupsFull VALUES (1, 1, 1, 1);
INSERT INTO GroupsFull VALUES (2, 1, 1, 2);
INSERT INTO GroupsFull VALUES (3, 1, 1, 3);
INSERT INTO GroupsFull VALUES (4, 1, 2, 4);
INSERT INTO GroupsFull VALUES (5, 1, 2, 5);
INSERT INTO GroupsFull VALUES (6, 1, 2, 6);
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
CREATE TABLE GroupRelations (GroupRelationID INTEGER PRIMARY KEY, GroupID INTEGER, PresentationID INTEGER, OrderID INTEGER);
INSERT INTO GroupRelations SELECT * FROM GroupRelationsFull;

CREATE TABLE ExcludeGroups (GroupID INTEGER, LanguageID INTEGER);
CREATE TABLE ExcludeID (ItemID INTEGER, LanguageID INTEGER);

-- A presentation shows one phrase: PhraseID and TranslationPhraseID both key PhraseTranslations;
-- AudioID names <AudioID>.mp3 in the course's sound folder, ImageID <ImageID>.jpg in the images folder.
CREATE TABLE Presentations (PresentationID INTEGER PRIMARY KEY, PhraseID INTEGER, TranslationPhraseID INTEGER,
    AudioID INTEGER, ImageID INTEGER, SearchVisible INTEGER DEFAULT 1);
INSERT INTO Presentations VALUES (1, 1, 1, 201, 201, 1);
INSERT INTO Presentations VALUES (2, 2, 2, 202, 202, 1);
INSERT INTO Presentations VALUES (3, 3, 3, 203, 203, 1);
INSERT INTO Presentations VALUES (4, 4, 4, 204, 204, 1);
INSERT INTO Presentations VALUES (5, 5, 5, 205, 205, 1);
INSERT INTO Presentations VALUES (6, 6, 6, 206, 206, 1);
INSERT INTO Presentations VALUES (7, 7, 7, 207, 207, 1);
INSERT INTO Presentations VALUES (8, 8, 8, 208, 208, 1);
INSERT INTO Presentations VALUES (9, 9, 9, 209, 209, 1);
INSERT INTO Presentations VALUES (10, 10, 10, 210, 210, 1);
INSERT INTO Presentations VALUES (11, 11, 11, 211, 211, 1);
INSERT INTO Presentations VALUES (12, 12, 12, 212, 212, 1);

-- Informal 1 = familiar speech; ManWoman 0 = said by anyone (1 a man, 2 a woman).
CREATE TABLE Phrases (PhraseID INTEGER PRIMARY KEY, Informal INTEGER DEFAULT 0, ManWoman INTEGER DEFAULT 0, Adult INTEGER DEFAULT 0);
INSERT INTO Phrases VALUES (1, 0, 0, 0);
INSERT INTO Phrases VALUES (2, 1, 0, 0);
INSERT INTO Phrases VALUES (3, 0, 0, 0);
INSERT INTO Phrases VALUES (4, 0, 0, 0);
INSERT INTO Phrases VALUES (5, 0, 0, 0);
INSERT INTO Phrases VALUES (6, 0, 0, 0);
INSERT INTO Phrases VALUES (7, 0, 0, 0);
INSERT INTO Phrases VALUES (8, 0, 0, 0);
INSERT INTO Phrases VALUES (9, 0, 0, 0);
INSERT INTO Phrases VALUES (10, 0, 0, 0);
INSERT INTO Phrases VALUES (11, 0, 0, 0);
INSERT INTO Phrases VALUES (12, 0, 0, 0);

-- Phrase search: words that mean the same, written #a#b#.
CREATE TABLE GroupSynonyms (LanguageID INTEGER, Synonyms TEXT);
INSERT INTO GroupSynonyms VALUES (16, '#hello#hi#good morning#');
INSERT INTO GroupSynonyms VALUES (16, '#goodbye#bye#');
INSERT INTO GroupSynonyms VALUES (21, '#bonjour#salut#');

-- The games of a lesson (OrderID 0 = not listed).
-- GameID is the game's number within the app: the code adds 200 (words) / 300 (phrases), e.g. 9 = 209.
CREATE TABLE Games (GameID INTEGER PRIMARY KEY, OrderID INTEGER);
INSERT INTO Games VALUES (1, 1);
INSERT INTO Games VALUES (3, 2);
INSERT INTO Games VALUES (2, 3);
INSERT INTO Games VALUES (4, 4);
INSERT INTO Games VALUES (5, 5);
INSERT INTO Games VALUES (6, 6);
INSERT INTO Games VALUES (7, 7);
INSERT INTO Games VALUES (8, 8);
INSERT INTO Games VALUES (9, 9);
INSERT INTO Games VALUES (10, 10);
INSERT INTO Games VALUES (11, 11);
INSERT INTO Games VALUES (12, 12);
CREATE TABLE GameTranslations (GameID INTEGER, LanguageID INTEGER, LanguageTranslation TEXT);
INSERT INTO GameTranslations VALUES (1, 16, 'Vocabulary');
INSERT INTO GameTranslations VALUES (1, 21, 'Vocabulaire');
INSERT INTO GameTranslations VALUES (3, 16, 'Choose the phrase');
INSERT INTO GameTranslations VALUES (3, 21, 'Choisis la phrase');
INSERT INTO GameTranslations VALUES (2, 16, 'Listen and choose');
INSERT INTO GameTranslations VALUES (2, 21, 'Écoute et choisis');
INSERT INTO GameTranslations VALUES (4, 16, 'Match the pairs');
INSERT INTO GameTranslations VALUES (4, 21, 'Associe les paires');
INSERT INTO GameTranslations VALUES (5, 16, 'Translate by ear');
INSERT INTO GameTranslations VALUES (5, 21, 'Traduis à l''oreille');
INSERT INTO GameTranslations VALUES (6, 16, 'Complete the phrase');
INSERT INTO GameTranslations VALUES (6, 21, 'Complète la phrase');
INSERT INTO GameTranslations VALUES (7, 16, 'Arrange the words');
INSERT INTO GameTranslations VALUES (7, 21, 'Remets les mots en ordre');
INSERT INTO GameTranslations VALUES (8, 16, 'Make the phrase');
INSERT INTO GameTranslations VALUES (8, 21, 'Construis la phrase');
INSERT INTO GameTranslations VALUES (9, 16, 'Find the mistake');
INSERT INTO GameTranslations VALUES (9, 21, 'Trouve l''erreur');
INSERT INTO GameTranslations VALUES (10, 16, 'Listen to phrases');
INSERT INTO GameTranslations VALUES (10, 21, 'Écoute les phrases');
INSERT INTO GameTranslations VALUES (11, 16, 'Listen and write');
INSERT INTO GameTranslations VALUES (11, 21, 'Écoute et écris');
INSERT INTO GameTranslations VALUES (12, 16, 'All the games');
INSERT INTO GameTranslations VALUES (12, 21, 'Tous les jeux');
