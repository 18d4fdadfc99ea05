// The app's backend for the tests: the real parse-server over PostgreSQL, on this machine. Its
// mail server is a stand-in: each mail (to, subject, text) is appended to mails.log as one line.
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');

const url = 'http://127.0.0.1:1337/parse';
const server = new ParseServer({
  databaseURI: 'postgres://postgres@127.0.0.1:5433/postgres',
  appId: 'takemyhand',
  clientKey: 'takemyhand-client-key',
  masterKey: 'takemyhand-master-key',
  serverURL: url,
  publicServerURL: url,
  appName: 'Take My Hand',
  allowClientClassCreation: true,
  emailAdapter: {
    sendMail: async (mail) => fs.appendFileSync(__dirname + '/mails.log', JSON.stringify(mail) + '\n'),
  },
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1');
});
