package com.bralaria.qm;

public interface MiApiNotifier {

	// A metodo de retorno de chamada pode ser chamado para o retorno pontos aos usuários.
	public void getUpdatePoints(int points);
	
	// O metodo de retorno de chamada pode ser chamado para o retorno pontos aos usuários.
	public void getUpdatePoints(int amount, int totalMiPoints);
	
	// O metodo de retorno de chamada é chamado se obter pontos falhar.
	public void getUpdatePointsFailed(String error);
}
