--DB:mysql
create table person_type (
  id    int primary key,
  name  varchar(${nameLength}) not null default 'unknown'
);

create table person (
  id       int auto_increment primary key,
  name     varchar(${nameLength}) not null,
  born     date,
  type_id  int,
  foreign key (type_id) references person_type (id)
);

create index person_name on person (name);
