-- Tabella dei contatori di attivazione (nome configurato come counter del manager asincrono)
CREATE TABLE ASYNCH_COUNTERS (
  MSG_ID    VARCHAR(255) NOT NULL,
  TARGET_ID VARCHAR(255) NOT NULL,
  ATTEMPTS  INTEGER      NOT NULL,
  PRIMARY KEY (MSG_ID, TARGET_ID)
);
