package com.qualevel.auth.migration;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Base abstrata para detectores de migração de outros plugins de autenticação.
 */
public abstract class AbstractAuthDetector {
    
    /**
     * Detecta se o banco de dados do plugin existe.
     * 
     * @return true se encontrou o banco de dados
     */
    public abstract boolean detect();
    
    /**
     * Obtém todos os jogadores do banco de dados antigo.
     * 
     * @return Lista de dados dos jogadores
     */
    public abstract List<Map<String, Object>> getAllPlayers();
    
    /**
     * Verifica se um jogador existe no banco de dados antigo.
     * 
     * @param identifier Nome ou UUID do jogador
     * @return true se o jogador existe
     */
    public abstract boolean playerExists(String identifier);
    
    /**
     * Obtém o hash de senha de um jogador, se disponível.
     * 
     * @param identifier Nome ou UUID do jogador
     * @return Hash da senha ou null
     */
    public abstract String getPasswordHash(String identifier);
    
    /**
     * Fecha a conexão com o banco de dados antigo.
     */
    public abstract void close();
    
    /**
     * Indica se o plugin original foi encontrado.
     */
    public abstract boolean isFound();
    
    /**
     * Tipo de banco de dados encontrado (MySQL, SQLite).
     */
    public abstract String getDatabaseType();
    
    /**
     * Nome da tabela de autenticação.
     */
    public abstract String getTableName();
    
    /**
     * Retorna mapeamento de colunas do plugin original.
     */
    public abstract Map<String, String> getColumnMapping();
    
    /**
     * Obtém a conexão com o banco de dados.
     */
    public abstract Connection getConnection();
    
    /**
     * Retorna a quantidade de jogadores encontrados.
     */
    public abstract int getPlayerCount();
}
