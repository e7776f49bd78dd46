-- Stand-in for the CDR database: only the column that DMACAR reads, in whole seconds since
-- the epoch. Loaded once into the local database cdr by stubs/start-db.
create table CallDetailRecord (datetimeorigination bigint);
