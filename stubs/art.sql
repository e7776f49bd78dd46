-- Stand-in for the ART database: only the tables and columns that DMACAR reads.
-- Loaded once into the local database art by stubs/start-db.
create table Tbl_Billing_Data (Orig_date date);
-- Whole seconds since the epoch: DMACAR reads it with getLong.
create table Tbl_Billing_Error (Orig_date bigint);
-- DSNName is the JDBC URL that DMACAR opens for the CDR database.
create table Tbl_CCM_Database (CCM_Db_Name varchar(50), DSNName varchar(500));
insert into Tbl_CCM_Database values ('CDR', 'jdbc:postgresql://localhost/cdr?user=dmacar&password=dmacar');
