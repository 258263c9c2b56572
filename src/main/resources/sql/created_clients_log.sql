-- The table TestAutomationDbEndpoint.insertCreatedClientInfo writes to (PostgreSQL). Create it
-- in the Test Automation Database as its owner; the endpoint logs in as cli_creator.
CREATE TABLE created_clients_log (
    cif          VARCHAR(30)  NOT NULL,
    birth_number VARCHAR(30),
    ico          VARCHAR(30),
    environment  VARCHAR(20)  NOT NULL,
    time_created TIMESTAMP    NOT NULL,
    created_by   VARCHAR(100),
    test_case    VARCHAR(500) NOT NULL,
    platform     VARCHAR(50),
    jenkins      BOOLEAN      NOT NULL,
    grid_node    VARCHAR(200)
);
GRANT SELECT, INSERT ON created_clients_log TO cli_creator;
